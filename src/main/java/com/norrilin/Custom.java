package com.norrilin;

/** Types of Reader.CustomCmd. */
public class Custom
{
    public enum CustomCmdType
    {
    }

    public static class CustomPara
    {
    }

    public static class CustomResult
    {
    }
}
