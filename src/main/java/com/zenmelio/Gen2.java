package com.zenmelio;

public class Gen2
{
	public enum Bank
	{
		RESERVED, EPC, TID, USER
	}

	/**
	 * Selects the tags whose bank holds mask at bitPointer (bitLength bits), or, when invert is set,
	 * those that do not.
	 */
	public static class Select implements TagFilter
	{
		public boolean invert;
		public Bank bank;
		public int bitPointer;
		public int bitLength;
		public byte[] mask;

		public Select(boolean invert, Bank bank, int bitPointer, int bitLength, byte[] mask)
		{
			this.invert = invert;
			this.bank = bank;
			this.bitPointer = bitPointer;
			this.bitLength = bitLength;
			this.mask = mask;
		}
	}
}
