package com.dalnemex.tinyterm.te;

import com.dalnemex.tinyterm.CenPlistDictionary;
import com.dalnemex.tinyterm.Layout.Views.DalneMexKey;

/**
 * One soft key of a keyboard layout, read from its dict in a .ttkeyboard file. Missing entries
 * take their defaults: Label "", Value 0 (no key code), String "", ShiftTo "", ShiftId the same as
 * ShiftTo, Width 1 (relative to the other keys of the row), and false for ShiftLock, Caps, Hide,
 * Blank and Restricted. Position and size in pixels are set by CenKeyboardModel.loadKeyboardLayouts.
 */
public class CenKeyModel
{
	public enum ShiftLockStatus
	{
		NONE,
		LOCK
	}

	private String keyLabel;
	private int keyValue;
	private String keyString;
	private String shiftTo;
	private String shiftId;
	private ShiftLockStatus shiftLock;
	private boolean capsKey;
	private boolean hideKey;
	private boolean blank;
	private boolean restricted;
	private int widthUnits;

	private int posX;
	private int posY;
	private int width;
	private int height;
	private DalneMexKey duplicateKey;

	public CenKeyModel(CenPlistDictionary dict)
	{
		keyLabel = dict.getString("Label", "");
		keyValue = dict.getInteger("Value", 0);
		keyString = dict.getString("String", "");
		shiftTo = dict.getString("ShiftTo", "");
		shiftId = dict.getString("ShiftId", shiftTo);
		shiftLock = dict.getBoolean("ShiftLock", false) ? ShiftLockStatus.LOCK : ShiftLockStatus.NONE;
		capsKey = dict.getBoolean("Caps", false);
		hideKey = dict.getBoolean("Hide", false);
		blank = dict.getBoolean("Blank", false);
		restricted = dict.getBoolean("Restricted", false);
		widthUnits = dict.getInteger("Width", 1);
	}

	/**
	 * Places the key in its layout, in pixels from the layout's top-left corner.
	 */
	void setFrame(int x, int y, int w, int h)
	{
		posX = x;
		posY = y;
		width = w;
		height = h;
	}

	int getWidthUnits() { return widthUnits; }

	public String getKeyLabel() { return keyLabel; }

	public int getKeyValue() { return keyValue; }

	public String getKeyString() { return keyString; }

	public String getShiftTo() { return shiftTo; }

	public String getShiftId() { return shiftId; }

	public ShiftLockStatus getShiftLock() { return shiftLock; }

	public boolean isCapsKey() { return capsKey; }

	public boolean isHideKey() { return hideKey; }

	public boolean getBlank() { return blank; }

	public boolean getRestricted() { return restricted; }

	public int getPosX() { return posX; }

	public int getPosY() { return posY; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	/**
	 * The label is drawn at 40% of the key's height.
	 */
	public float getFontSize() { return height * 0.4f; }

	public DalneMexKey getDuplicateKey() { return duplicateKey; }

	public void setDuplicateKey(DalneMexKey key) { duplicateKey = key; }
}
