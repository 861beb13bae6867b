package com.valreVel.providers.media.shared;

public enum DtMediaStore$StatusCode
{
	NoError(0),
	/** Indicates that the SD card is not mounted. */
	SDCardUnmounted(1),
	/** Indicates that an error occurred due to insufficient disk space. */
	SDCardFull(2),
	/** Indicates an error with the used SD card partition. */
	SDCardError(3),
	/** Indicates that the contents of the database has been corrupted. */
	DatabaseCorrupt(4),
	/** Indicates that an error occurred with the database. */
	DatabaseError(5),
	/** Insert error */
	InsertError(6),
	/** Update error */
	UpdateError(7);
		
	private final int val;

	private DtMediaStore$StatusCode(int val)
	{
		this.val = val;
	}
	
	/**
	 * Returns the code given to the constructor. It is independent of the enum ordinal, so compare
	 * codes through Value.
	 */
	public final int Value() {
		return val;
	}
}
