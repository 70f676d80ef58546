/*
 * Turns a raw key code and its game action into one internal key number. A table of raw codes is
 * tried first: several negative device codes, the digit keys (mapped to 0 to 9), star and pound.
 * Only if no entry matches are the four direction game actions used. Two soft-key-plus-direction
 * pairs then override the table. Any code still unmatched is logged and defaulted, so the method
 * never returns -1.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyMapper
{
	public static int mapKey(
		final int keyCode,
		final int gameAction)
	{
		// -1 marks "not matched yet" and gates both the game-action fallback and the unknown-key
		// default below.
		int resultKey = -1;

		switch(keyCode)
		{
			case -6:
			{
				resultKey = 38;
				break;
			}
			case -21:
			{
				resultKey = 38;
				break;
			}
			case -202:
			{
				resultKey = 38;
				break;
			}
			case -22:
			{
				resultKey = 37;
				break;
			}
			case -203:
			{
				resultKey = 37;
				break;
			}
			case 22:
			{
				resultKey = 37;
				break;
			}
			case 21:
			{
				resultKey = 38;
				break;
			}
			case -7:
			{
				resultKey = 37;
				break;
			}

			case -5:
			{
				resultKey = 43;
				break;
			}
			case -20:
			{
				resultKey = 43;
				break;
			}
			case -23:
			{
				resultKey = 39;
				break;
			}
			case 23:
			{
				resultKey = 39;
				break;
			}
			case -204:
			{
				resultKey = 42;
				break;
			}
			case -26:
			{
				resultKey = 43;
				break;
			}
			case -16:
			{
				resultKey = 42;
				break;
			}
			case -8:
			{
				resultKey = 42;
				break;
			}
			case -10:
			{
				resultKey = 40;
				break;
			}
			case -11:
			{
				resultKey = 41;
				break;
			}
			case -12:
			{
				resultKey = 41;
				break;
			}

			// The Canvas digit constants are the character codes '0' to '9', so each digit key
			// yields its own numeric value.
			case Canvas.KEY_NUM0:
			{
				resultKey = 0;
				break;
			}
			case Canvas.KEY_NUM1:
			{
				resultKey = 1;
				break;
			}
			case Canvas.KEY_NUM2:
			{
				resultKey = 2;
				break;
			}
			case Canvas.KEY_NUM3:
			{
				resultKey = 3;
				break;
			}
			case Canvas.KEY_NUM4:
			{
				resultKey = 4;
				break;
			}
			case Canvas.KEY_NUM5:
			{
				resultKey = 5;
				break;
			}
			case Canvas.KEY_NUM6:
			{
				resultKey = 6;
				break;
			}
			case Canvas.KEY_NUM7:
			{
				resultKey = 7;
				break;
			}
			case Canvas.KEY_NUM8:
			{
				resultKey = 8;
				break;
			}
			case Canvas.KEY_NUM9:
			{
				resultKey = 9;
				break;
			}

			case Canvas.KEY_STAR:
			{
				resultKey = 32;
				break;
			}

			case Canvas.KEY_POUND:
			{
				resultKey = 31;
				break;
			}
		}

		// A table match wins over the game action, so keyCode -10 gives 40 even when the device
		// also reports a direction for it.
		if(resultKey == -1)
		{
			switch(gameAction)
			{
				case Canvas.UP:
				{
					resultKey = 33;
					break;
				}
				case Canvas.DOWN:
				{
					resultKey = 34;
					break;
				}
				case Canvas.RIGHT:
				{
					resultKey = 36;
					break;
				}
				case Canvas.LEFT:
				{
					resultKey = 35;
					break;
				}
			}
		}

		// Soft keys that also report a direction keep the direction
		if(keyCode == -6 && gameAction == Canvas.DOWN)
		{
			// Example: keyCode -6 with DOWN first gets 38 from the table, and this replaces it
			// with 34.
			resultKey = 34;
		}
		else if(keyCode == -5 && gameAction == Canvas.RIGHT)
		{
			resultKey = 36;
		}
		else
		{
			if(resultKey == -1)
			{
				// Codes -4 and -1 are absent from the table, so they only get here without a
				// direction. For example, keyCode -1 with UP yields 33, not 38.
				Log.notice("Unknown Key");

				switch(keyCode)
				{
					case -4:
					{
						resultKey = 37;
						break;
					}
					case -1:
					{
						resultKey = 38;
						break;
					}
					default:
					{
						// Every other unknown code falls into the same group as -5.
						resultKey = 43;
					}
				}
			}
		}

		return resultKey;
	}
}
