package com.communication.inf;

public class CommunicationType
{
	/**
	 * Values of ParamNames.Communication_mode that Reader.Create treats specially. They stay clear
	 * of 0 and 1, the app's passive and active modes, which take the detection path.
	 */
	public enum EMode
	{
		Init(2), Update(3);

		int p_v;

		EMode(int v)
		{
			p_v = v;
		}

		public int value()
		{
			return p_v;
		}
	}
}
