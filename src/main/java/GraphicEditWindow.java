/*
 * Implements a line-based text editor on an MIDP Canvas for keypads, with multi-tap letter entry,
 * a scrolling Unicode symbol picker, line selection, a shared line clipboard and an options menu.
 * The key callbacks change the text and flags. show() blocks its caller, polls the exit, hide and
 * menu flags every 64 ms, and returns a code that tells the caller which window to open or whether
 * to close. A multi-tap letter is first written under the cursor and committed later by
 * preferenceChar(), either from a 512 ms timer or from the next different key. Text lives in a
 * Vector of line strings addressed by screeny + cursory, plus cursorx within that line.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class GraphicEditWindow extends Canvas implements CommandListener {

	/**
	 * Shared by every editor window and used by show() to switch screens, so setDisplay must be
	 * called before any window is shown.
	 */
	static Display display;

	public static void setDisplay(Display display) {
		GraphicEditWindow.display = display;
	}

	/**
	 * Options list; its item order must match the case indices in show(), which dispatches on
	 * getSelectedIndex().
	 */
	List menulist;

	/**
	 * Multi-tap letters per digit key, indexed by key number and cycled by input(). Entry 1 is
	 * special: its character at index 1 is never typed, because setChar and preferenceChar treat
	 * key 1 with index 1 as a line break.
	 */
	static String[] input = {
			".,;=(){}0\"\'&/", " n1", "abc2абвг",
			"def3дежз",
			"ghi4ийкл",
			"jkl5мно",
			"mno6прс",
			"pqrs7туфх",
			"tuv8цчшщ",
			"wxyz9ыьэюя"};

	/**
	 * Static clipboard of whole lines, so a copy in one window can be pasted in another.
	 */
	public static String[] buffer;

	// Настройка таблицы и редактора
	public String file;
	/**
	 * One String per line with no line terminators; load() always leaves at least one element, and
	 * the menu's clear action adds an empty line back when it empties it.
	 */
	public Vector strings;
	public Font smallf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	public Font largebf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_LARGE);
	public Font smallbf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_SMALL);

	// Задание параметров
	public boolean repaintscreen;
	/**
	 * Set by a key callback and read by show(), which leaves its polling loop and returns -4.
	 */
	public boolean exit;
	public boolean hide;
	/**
	 * Set by the menu key and read by show(), which then swaps to menulist.
	 */
	public boolean menu;
	/**
	 * Set by keyRepeated so that the following keyReleased skips the short-press action of the
	 * same key.
	 */
	public boolean keyrepeated;
	public boolean selectmode;
	/**
	 * Pending commit of a multi-tap letter; null when no letter is waiting, which erase() uses to
	 * decide whether to commit first.
	 */
	public Timer keytimer;
	public boolean keywait;
	public boolean newline;
	public boolean keyinput;
	public boolean keymove;
	public boolean symboltable;
	/**
	 * Last command from menulist; show() polls it until it becomes non-null.
	 */
	public Command pressed;
	// Определение параметров таблицы символов
	public int tableposition;
	/**
	 * First code point shown in the symbol table, kept a multiple of tablexnum so that columns
	 * line up with tableposition % tablexnum.
	 */
	public int tablescreen;
	public int tablexnum;
	public int tableynum;
	public int tablexone;
	public int tableyone;
	// Определение параметров редактора
	public int edityone;
	/**
	 * Number of text lines that fit on screen; cursory stays below it.
	 */
	public int editynum;

	// Объявление переменных которые могут использоваться глобально без
	// перезаполнения
	public int w;
	public int h;
	public int width;
	public int height;
	public int dmx;
	public int dmy;
	/**
	 * Digit key of the letter now waiting to be committed, or -1; inputchar is that letter's index
	 * in input[inputkey].
	 */
	public int inputkey;
	public int inputchar;
	/**
	 * Case mode cycled by changeRegister: 0 lower, 1 capitalises until the next commit, 2 stays
	 * upper until changed.
	 */
	public int upper;
	/**
	 * Absolute line indices where the selection started (sel0) and where the cursor is now (sel1);
	 * either may be the larger.
	 */
	public int sel0;
	public int sel1;

	/**
	 * Horizontal scroll in pixels, subtracted from every x drawn in the editor view.
	 */
	public int screenx;
	public int screeny;
	/**
	 * Caret position as a character index within the current line, from 0 up to the line length.
	 */
	public int cursorx;
	public int cursory;

	/**
	 * Loads the file and resets the cursor, selection and input state. The table and editor cell
	 * sizes come from the small font: cell width is the width of 'w', and one text row at the
	 * bottom of the table is left free for the code labels.
	 */
	public GraphicEditWindow(String fname) {
		this.file = fname;
		load();
		repaintscreen = true;
		keywait = false;
		keyinput = false;
		keymove = false;
		newline = false;
		keyrepeated = false;
		selectmode = false;
		symboltable = false;
		sel0 = -1;
		sel1 = -1;
		screenx = 0;
		screeny = 0;
		cursorx = 0;
		cursory = 0;
		inputkey = -1;
		inputchar = -1;
		upper = 0;
		tablescreen = 0;
		tableposition = 0;
		pressed = null;
		w = this.getWidth();
		h = this.getHeight();
		width = w - (tablexone);
		height = h - largebf.getHeight();

		menulist = new List("Опции", List.IMPLICIT);
		menulist.append("копировать", null);
		menulist.append("вставить", null);
		menulist.append("Очистить", null);
		menulist.append("Сохранить", null);
		menulist.append("Компилить", null);
		menulist.append("Сохранить как", null);
		menulist.append("Переоткрыть", null);
		menulist.append("Новое окно", null);
		menulist.append("Пред. окно", null);
		menulist.append("След. окно", null);
		menulist.append("FAQ Язык", null);
		menulist.append("Закрыть", null);
		menulist.addCommand(new Command("Назад", Command.BACK, 1));
		menulist.setCommandListener(this);
		tablexone = smallf.charWidth('w');
		tableyone = smallf.getHeight();
		// Example: a 240 px wide canvas with a 6 px 'w' gives 40 columns.
		tablexnum = this.getWidth() / tablexone;
		tableynum = (this.getHeight() - smallf.getHeight()) / tableyone;
		edityone = smallf.getHeight();
		editynum = this.getHeight() / edityone;
	}

	/**
	 * Draws either the symbol table or the text view. The text view is drawn in order: selection
	 * bands, visible lines, scrollbar, caret.
	 */
	public void paint(Graphics g) {
		g.setFont(smallf);
		g.setClip(0, 0, w, h);

		g.setColor(160, 160, 160);
		g.fillRect(0, 0, w, h);
		if (symboltable) {
			g.setColor(0, 0, 255);
			// Cell (xi, yi) shows code point tablescreen + xi + yi * tablexnum, so the grid reads
			// row by row from tablescreen.
			for (int y = 1, yi = 0; y < height; y += tableyone, yi++) {
				for (int x = 1, xi = 0; x < width; x += tablexone, xi++)
					g.drawChar(
							(char) (tablescreen + xi + (yi * tablexnum)),
							x, y,
							Graphics.LEFT | Graphics.TOP
					);
			}

			// Рисуем указатель выбранного элемента
			g.setColor(0, 0, 255);
			// dmy counts rows from tablescreen, not from 0, so the highlight stays on screen after
			// scrolling.
			dmx = tableposition % tablexnum;
			dmy = (tableposition - tablescreen) / tablexnum;
			// The highlight box is at least one cell wide, grows to fit the wide bold glyph, and
			// is centred in the cell.
			g.fillRect((dmx * tablexone)
					+ (tablexone - Math.max(largebf
							.charWidth((char) tableposition),
							(tablexone - 1))) / 2,
					(dmy * tableyone)
							+ (tableyone - largebf.getHeight()
									) / 2
							- 2, Math.max(largebf.charWidth((char) tableposition),
							(tablexone - 1)) + 2, largebf.getHeight() + 2
			);
			g.setColor(160, 160, 160);
			g.setFont(largebf);
			g.drawChar((char) tableposition,						// Символ
					1 + ((dmx * tablexone) + (tablexone - largebf.charWidth((char) tableposition)) / 2),	// Координата X
					(dmy * tableyone)													// Координата Y
							+ (tableyone - largebf.getHeight()) / 2,					// Центрирование символа
					Graphics.LEFT | Graphics.TOP
			);
			g.setColor(0, 0, 127);
			g.drawRect((dmx * tablexone)
					+ (tablexone - Math.max(largebf
							.charWidth((char) tableposition),
							(tablexone - 1))) / 2,
					(dmy * tableyone)
							+ (tableyone - largebf.getHeight()
									) / 2
							- 2, Math.max(largebf.charWidth((char) tableposition),
							(tablexone - 1)) + 2, largebf.getHeight() + 2
			);
			g.setColor(0, 0, 255);

			g.setFont(smallbf);

			// отображаем номер символа
			g.drawString(Integer.toString(tableposition),
					0,						// Координата X
					this.getHeight(),				// Координата Y
					Graphics.BOTTOM | Graphics.LEFT
			);

			// отображаем шестнадцатеричный номер символа
			g.drawString(Integer.toHexString(tableposition),
					this.getWidth(),						// Координата X
					this.getHeight(),						// Координата Y
					Graphics.BOTTOM | Graphics.RIGHT
			);
		} else {
			int x, y, a;
			// A false repaintscreen skips this paint once and sets the flag back to true for the
			// next paint.
			if (repaintscreen) {

				// Each selected line gets a full-width band, but only lines in the visible range
				// screeny to screeny + editynum - 1 are drawn; the loop direction follows
				// whichever end is larger.
				if (selectmode) {
					g.setColor(160, 255, 160);
					// а теперь рисуем выделение
					if (sel1 >= sel0)
						for (a = sel0; a <= sel1; a++) {
							if (a >= screeny && a < screeny + editynum)
								g.fillRect(0, (a - screeny) * edityone, w,
										edityone
								);
						}
					else
						for (a = sel0; a >= sel1; a--) {
							if (a >= screeny && a < screeny + editynum)
								g.fillRect(0, (a - screeny) * edityone, w,
										edityone
								);
						}
				}

				// рисуем текст
				g.setColor(0, 0, 255);

				// Lines past the end of the text leave their rows blank.
				for (y = 0; y < editynum; y++) {
					if (y + screeny < strings.size()) {
						g.drawString((String) strings.elementAt(y + screeny),
								1 - screenx,
								edityone * y,
								Graphics.LEFT | Graphics.TOP
						);
					}
				}

				// рисуем скроллбар
				g.setColor(200, 200, 200);
				g.fillRect(getWidth() - 2, 0, 2, getHeight());
				g.setColor(0, 0, 255);
				// Thumb position and size are proportional. Example: 100 lines, 20 visible, 320 px
				// high and screeny 40 give a thumb at y 128 that is 64 px tall.
				if (strings.size() > editynum) {
					g.fillRect(getWidth() - 2,
							screeny * getHeight()
									/ strings.size(), 2,
							editynum * getHeight()
									/ strings.size()
					);
				}

				// рисуем каретку
				g.setColor(0, 0, 0);
				// The caret x is the pixel width of the text before cursorx, shifted by the
				// horizontal scroll.
				x = smallf.stringWidth(((String) strings
						.elementAt(screeny + cursory)).substring(0,
						cursorx)) + 1 - screenx;
				y = cursory * edityone - 1;
				g.drawLine(x, y, x, y + edityone);
			} else {
				repaintscreen = true;
			}
		}
	}

	/**
	 * In the table, arrow presses only set keymove, and the actual move happens on release. In the
	 * editor, most keys only set keyinput here, and the action is chosen later by keyReleased or
	 * keyRepeated; the exit, save and menu keys act at once.
	 */
	public void keyPressed(int k) {
		// Если отображена таблица символов
		if (symboltable)
			switch (k) {
				// При нажатии клавиш со стрелками
				case -62:
				case -61:
				case -60:
				case -59:
					// запоминаем что клавиша была нажата
					keymove = true;
					break;
				case -11:
				case -4:
					// если ширина выбранного символа больше нуля
					if (largebf.charWidth((char) tableposition) > 0) {
						// вставляем выбранный символ
						insertChar((char) tableposition);
					}
					// Commits the inserted symbol, which moves the caret past it; this runs even
					// when nothing was inserted.
					preferenceChar();
					// нет break - после вставки таблица закроется
				case -12:
				case -1:
					// закрываем таблицу
					symboltable = false;
					repaint();
					break;
				// При [#]
				case Canvas.KEY_POUND:
					// Переходим на 1279 символов вперёд в юникоде
					tableposition = tableposition + 1279;
					// Если превысили значение с меньшей стороны
					// 0x0000
					if (tableposition < 0)
						tableposition = 0x0000;
					// Если превысили значение с большей стороны
					// 0xFFFF
					if (tableposition > 65535)
						tableposition = 65535;
					// Rounds down to the start of the row holding tableposition so that the target
					// cell is on screen.
					tablescreen = (tableposition / tablexnum) * tablexnum;
					// The last screen starts on a whole row and ends with the row of 0xFFFF.
					if (tablescreen >= ((65535 / tablexnum + 1 - tableynum) * tablexnum))
						tablescreen = (65535 / tablexnum + 1 - tableynum) * tablexnum;
					repaint();
					break;
				// При [*]
				case Canvas.KEY_STAR:
					// Переходим на 1279 символов назад в юникоде
					tableposition = tableposition - 1279;
					// Если превысили значение с меньшей стороны
					// 0x0000
					if (tableposition < 0)
						tableposition = 0x0000;
					// Если превысили значение с большей стороны
					// 0xFFFF
					if (tableposition > 65535)
						tableposition = 65535;
					tablescreen = (tableposition / tablexnum) * tablexnum;
					if (tablescreen >= ((65535 / tablexnum + 1 - tableynum) * tablexnum))
						tablescreen = (65535 / tablexnum + 1 - tableynum) * tablexnum;
					repaint();
					break;

			}
		else {
			// Pressing clears keyrepeated, so each press starts a fresh short-or-long decision.
			switch (k) {
				case -62:
				case -61:
				case -60:
				case -59:
				case -1:
				case Canvas.KEY_POUND:
				case Canvas.KEY_STAR:
				case Canvas.KEY_NUM0:
				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_NUM6:
				case Canvas.KEY_NUM7:
				case Canvas.KEY_NUM8:
				case Canvas.KEY_NUM9:
					keyinput = true;
					keyrepeated = false;
					break;
				case -12:
					// выходим из программы
					exit = true;
					break;
				case -11:
					// сохраняем файл
					save();
					break;
				case -4:
					menu = true;
					break;
			}
		}
	}

	/**
	 * Does the short-press action: in the table, one step per release; in the editor, only if no
	 * repeat happened since the press. Digit keys insert or cycle a letter and start a 512 ms
	 * timer that commits it unless the same key is pressed again first.
	 */
	public void keyReleased(int k) {
		if (symboltable) {
			if (keymove) {
				switch (k) {
					case -62:
						moveSTRight();
						break;
					case -61:
						moveSTLeft();
						break;
					case -60:
						moveSTDown();
						break;
					case -59:
						moveSTUp();
						break;
				}
				// After a held arrow, the repeats have already moved, and this release adds one
				// more single step.
				keymove = false;
				repaint();
			}
		} else {
			switch (k) {
				case -62:
					// если не был выполнен повтор клавиши
					if (keyinput) {
						if (!keyrepeated) {
							keyinput = false;
							// перемещаемся вправо
							moveCursorRight();
							repaint();
						} else
							keyrepeated = false;
					}
					break;
				case -61:
					// если не был выполнен повтор клавиши
					if (keyinput) {
						if (!keyrepeated) {
							keyinput = false;
							// перемещаемся влево
							moveCursorLeft();
							repaint();
						} else
							keyrepeated = false;
					}
					break;
				case -60:
					// если не был выполнен повтор клавиши
					if (keyinput) {
						if (!keyrepeated) {
							keyinput = false;
							// перемещаемся вниз
							moveCursorDown();
							repaint();
						} else
							keyrepeated = false;
					}
					break;
				case -59:
					// если не был выполнен повтор клавиши
					if (keyinput) {
						if (!keyrepeated) {
							keyinput = false;
							// перемещаемся вверх
							moveCursorUp();
							repaint();
						} else
							keyrepeated = false;
					}
					break;
				case -1:
					// если не был выполнен повтор клавиши
					if (keyinput) {
						if (!keyrepeated) {
							keyinput = false;
							// удаляем символ
							erase();
							repaint();
						} else
							keyrepeated = false;
					}
					break;
				case Canvas.KEY_POUND:
					// если не был выполнен повтор клавиши
					if (keyinput) {
						if (!keyrepeated) {
							keyinput = false;
							// меняем регистр символов
							changeRegister();
							repaint();
						} else
							keyrepeated = false;
					}
					break;
				case Canvas.KEY_STAR:
					// если не был выполнен повтор клавиши
					if (keyinput) {
						if (!keyrepeated) {
							keyinput = false;
							// открываем таблицу символов
							showSymbolTable();
							repaint();
						} else
							keyrepeated = false;
					}
					break;
				case Canvas.KEY_NUM0:
				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_NUM6:
				case Canvas.KEY_NUM7:
				case Canvas.KEY_NUM8:
				case Canvas.KEY_NUM9:
					// если не был выполнен повтор клавиши
					if (keyinput) {
						if (!keyrepeated) {
							keyinput = false;
							// вводим символ с соответствующей клавиши
							input(k - Canvas.KEY_NUM0);
							repaint();
							// Replaces the timer that input() cancelled on a repeated same-key
							// press, so the 512 ms count restarts from this press.
							keytimer = new Timer();
							keytimer.schedule(new EditTimerTask(this),
									512L
							);
						} else
							keyrepeated = false;
					}
					break;
			}
		}
		// Keeps the selection end on the cursor line after every key, whether or not selectmode is
		// on.
		sel1 = screeny + cursory;
	}

	/**
	 * Long-press actions. In the table, left and right step by a row and up and down jump by a
	 * screen. In the editor, arrows move by word or page, erase removes a word, # toggles between
	 * line start and end, * toggles selection, and digits insert the digit itself.
	 */
	public void keyRepeated(int k) {
		if (symboltable) {
			if (keymove) {
				switch (k) {
					case -62:
						moveSTDown();
						break;
					case -61:
						moveSTUp();
						break;
					case -60:
						moveSTDownScreen();
						break;
					case -59:
						moveSTUpScreen();
						break;
				}
				repaint();
			}
		} else {
			switch (k) {
				case -62:
					if (keyinput) {
						keyrepeated = true;
						// перемещаемся на слово вправо
						moveWordRight();
						repaint();
					}
					break;
				case -61:
					if (keyinput) {
						keyrepeated = true;
						// перемещаемся на слово влево
						moveWordLeft();
						repaint();
					}
					break;
				case -60:
					if (keyinput) {
						keyrepeated = true;
						// перемещаемся на страницу вниз
						movePageDown();
						repaint();
					}
					break;
				case -59:
					if (keyinput) {
						keyrepeated = true;
						// перемещаемся на страницу вверх
						movePageUp();
						repaint();
					}
					break;
				case -1:
					if (keyinput) {
						keyrepeated = true;
						// удаляем слово
						eraseWord();
						repaint();
					}
					break;
				case Canvas.KEY_POUND:
					if (keyinput) {
						keyrepeated = true;
						// Перемещаемся в начало или конец строки
						if (cursorx == 0)
							moveCursorEnd();
						else
							moveCursorHome();
						repaint();
					}
					break;
				case Canvas.KEY_STAR:
					if (keyinput) {
						keyrepeated = true;
						// Делаем выделение (block mode)
						startMark();
						repaint();
					}
					break;
				case Canvas.KEY_NUM0:
				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_NUM6:
				case Canvas.KEY_NUM7:
				case Canvas.KEY_NUM8:
				case Canvas.KEY_NUM9:
					if (keyinput) {
						keyrepeated = true;
						// вводим соответствующую цифру
						inputNumber(k - Canvas.KEY_NUM0);
						repaint();
					}
					break;
			}
		}
		sel1 = screeny + cursory;
	}

	/**
	 * At column 0 this wraps to the end of the previous line; on the first line it does nothing.
	 */
	public void moveCursorLeft() {
		if (cursorx > 0) {
			cursorx--;
			scroll();
		} else if (screeny + cursory > 0) {
			moveCursorUp();
			moveCursorEnd();
		}
	}

	public void moveCursorRight() {
		// At the end of a line this wraps to the start of the next line; on the last line it does
		// nothing.
		if (cursorx < ((String) strings.elementAt(screeny + cursory)).length()) {
			cursorx++;
			scroll();
		} else if ((screeny + cursory) < (strings.size() - 1)) {
			moveCursorHome();
			moveCursorDown();
		}
	}

	/**
	 * Sets the scroll so the line's end sits 12 px inside the right edge, or sets it to 0 when the
	 * whole line fits.
	 */
	public void moveCursorEnd() {
		cursorx = ((String) strings.elementAt(screeny + cursory)).length();
		screenx = smallf.stringWidth((String) strings
				.elementAt(screeny + cursory))
				- getWidth() + 12;
		if (screenx < 0)
			screenx = 0;
	}

	public void moveCursorHome() {
		cursorx = 0;
		screenx = 0;
	}

	/**
	 * On the first line this goes to column 0. Otherwise the caret moves up within the window, or
	 * the window scrolls when the caret is on its top row, and the column is clamped to the new
	 * line's length.
	 */
	public void moveCursorUp() {
		if (strings.size() == 0)
			return;
		else if (screeny + cursory == 0)
			moveCursorHome();
		else {
			if (cursory > 0)
				cursory--;
			else if (screeny > 0)
				screeny--;
			cursorx = Math.min(((String) strings.elementAt(screeny
					+ cursory)).length(), cursorx);
			scroll();
		}
	}

	public void moveCursorDown() {
		if (strings.size() == 0)
			return;
		else if ((screeny + cursory) >= strings.size() - 1)
			moveCursorEnd();
		else {
			// The caret stays on screen by scrolling the window once it reaches the bottom visible
			// row.
			if (cursory < (editynum - 1))
				cursory++;
			else if ((screeny + cursory) < strings.size())
				screeny++;
			cursorx = Math.min(((String) strings.elementAt(screeny
					+ cursory)).length(), cursorx);
			scroll();
		}
	}

	/**
	 * Keeps the caret at least 24 px inside either edge. Example: width 240, caret at 300 px and
	 * screenx 0 give 300 > 216, so screenx becomes 84.
	 */
	public void scroll() {
		int realcursor = smallf.stringWidth(((String) strings
				.elementAt(screeny + cursory)).substring(0, cursorx));
		if (realcursor < (screenx + 24))
			screenx = realcursor - 24;
		if (realcursor > (screenx + getWidth() - 24))
			screenx = realcursor - getWidth() + 24;
		if (screenx < 0)
			screenx = 0;
	}

	public void erase() {
		// A letter still waiting is committed first, which moves the caret past it, so this erase
		// then removes that letter.
		if (keytimer != null) {
			preferenceChar();
		}
		if (cursorx > 0) {
			String line = (String) strings.elementAt(screeny + cursory);
			line = line.substring(0, cursorx - 1)
					+ line.substring(cursorx, line.length());
			strings.setElementAt(line, screeny + cursory);
			cursorx--;
		} else if ((screeny + cursory) > 0) {
			// At column 0 the line is joined onto the previous one: the caret moves to the
			// previous line's end, then the saved text is appended and the old line is removed.
			String line = (String) strings.elementAt(screeny + cursory);
			moveCursorLeft();
			strings.setElementAt(
					strings.elementAt(screeny
							+ cursory)
							+ line, (screeny + cursory)
			);
			strings.removeElementAt((screeny + cursory)
					+ 1);
		}
		scroll();
	}

	/**
	 * Deletes characters backwards up to and including the first one not in the word set, or until
	 * column 0. Example: "foo bar" with the caret at the end leaves "foo".
	 */
	public void eraseWord() {
		while (cursorx > 0) {
			char thischar = ((String) strings.elementAt(screeny + cursory))
					.charAt(cursorx - 1);
			erase();
			// The word set is Latin and Russian letters plus digits; any other character,
			// including a space, ends the step after it is erased.
			if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЬЪЫЭЮЯабвгдежзийклмнопрстуфхцчшщьъыэюя0123456789"
					.indexOf(thischar)
					< 0)
				break;
		}
	}

	/**
	 * At column 0 it first wraps to the end of the previous line, then stops just left of the
	 * first non-word character it passes.
	 */
	public void moveWordLeft() {
		if (cursorx == 0)
			moveCursorLeft();
		while (cursorx > 0) {
			char thischar = ((String) strings.elementAt(screeny + cursory))
					.charAt(cursorx - 1);
			moveCursorLeft();
			if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЬЪЫЭЮЯабвгдежзийклмнопрстуфхцчшщьъыэюя0123456789"
					.indexOf(thischar)
					< 0)
				break;
		}
	}

	/**
	 * Mirror of moveWordLeft: at a line end it wraps to the next line's start, then moves right
	 * past word characters and stops after the first other character.
	 */
	public void moveWordRight() {
		if (cursorx == ((String) strings.elementAt(screeny + cursory))
				.length())
			moveCursorRight();
		while (cursorx < ((String) strings.elementAt(screeny + cursory))
				.length()) {
			char thischar = ((String) strings.elementAt(screeny + cursory))
					.charAt(cursorx);
			moveCursorRight();
			if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЬЪЫЭЮЯабвгдежзийклмнопрстуфхцчшщьъыэюя0123456789"
					.indexOf(thischar)
					< 0)
				break;
		}
	}

	/**
	 * A page is the full canvas height in text rows; each step uses moveCursorUp, so it stops at
	 * the first line.
	 */
	public void movePageUp() {
		int pagelength = h / edityone;
		for (int a = 0; a < pagelength; a++)
			moveCursorUp();
	}

	public void movePageDown() {
		int pagelength = h / edityone;
		for (int a = 0; a < pagelength; a++)
			moveCursorDown();
	}

	/**
	 * Used on a long digit press: the digit is inserted and committed at once, with no timer.
	 */
	public void inputNumber(int n) {
		// вставляем в текущую позицию курсора цифру
		insertChar((char) ('0' + n));
		preferenceChar();
	}

	/**
	 * A repeat of the waiting key replaces the letter under the caret with the next one in its
	 * cycle and cancels its timer. Example: three presses of key 2 cycle a, b, c. A different key
	 * commits any waiting letter and inserts the first letter of the new key.
	 */
	public void input(int n) {
		if (inputkey == n) {
			inputchar++;
			if (inputchar >= input[inputkey].length())
				inputchar = 0;
			setChar(input[inputkey].charAt(inputchar));
			keytimer.cancel();
		} else {
			if (inputkey >= 0)
				preferenceChar();
			inputkey = n;
			inputchar = 0;
			insertChar(input[inputkey].charAt(inputchar));
			keywait = true;
		}
	}

	/**
	 * Commits the waiting letter by moving the caret past it and clears the multi-tap state. For a
	 * pending line break it instead copies the current line's leading spaces onto the new next
	 * line and puts the caret after them. Example: breaking a line that starts with four spaces
	 * leaves the caret at column 4 of the next line.
	 */
	public void preferenceChar() {
		if (keytimer != null) {
			keytimer.cancel();
			keytimer = null;
		}
		if ((inputkey == 1) && (inputchar == 1)) {
			int sp = 0;
			String a = (String) strings.elementAt(screeny + cursory);
			// Counts the leading spaces of the current line.
			while ((sp < a.length()) && (a.charAt(sp) == ' '))
				sp++;
			a = a.substring(0, sp)
					+ strings.elementAt(screeny
							+ cursory + 1);
			strings.setElementAt(a, (screeny + cursory)
					+ 1);
			moveCursorDown();
			cursorx = sp;
			scroll();
		} else
			moveCursorRight();
		keywait = false;
		newline = false;
		keyinput = false;
		inputkey = -1;
		inputchar = -1;
		// One-shot uppercase ends with this commit; caps mode 2 is kept.
		if (upper < 2)
			upper = 0;
	}

	/**
	 * Replaces the waiting letter under the caret. On entering key 1's line-break slot, the line
	 * is split and the character under the caret is dropped. On leaving that slot, the lines are
	 * joined back around the new letter. Otherwise the one character is swapped.
	 */
	public void setChar(char ch) {
		if (!newline && (inputkey == 1) && (inputchar == 1)) {
			newline = true;
			if ((inputkey == 1) && (inputchar == 1)) {
				// разбиваем строку на две
				String line = (String) strings.elementAt(screeny + cursory);
				strings.setElementAt(line.substring(0, cursorx), screeny
						+ cursory);
				// cursorx + 1 skips the character typed under the caret, so the break takes its
				// place.
				strings.insertElementAt(line.substring(cursorx + 1,
						line.length()), (screeny + cursory) + 1);
			}
		} else if (newline && !((inputkey == 1) && (inputchar == 1))) {
			// Undoes the split: the new letter goes where the waiting character was and the next
			// line is joined back.
			newline = false;
			// соединяем строку со след. строкой
			String a = (String) strings.elementAt(screeny + cursory);
			a += correctRegister(ch);
			a += strings.elementAt(screeny + cursory + 1);
			strings.setElementAt(a, screeny + cursory);
			strings.removeElementAt((screeny + cursory) + 1);
		} else {
			newline = false;
			// замена символа под курсором
			String line = (String) strings.elementAt(screeny + cursory);
			line = line.substring(0, cursorx) + correctRegister(ch)
					+ line.substring(cursorx + 1, line.length());
			strings.setElementAt(line, screeny + cursory);
		}
	}

	/**
	 * The caret is not advanced here; the character stays under it until preferenceChar commits
	 * it.
	 */
	public void insertChar(char ch) {
		String line = (String) strings.elementAt(screeny + cursory);
		line = line.substring(0, cursorx) + correctRegister(ch)
				+ line.substring(cursorx, line.length());
		strings.setElementAt(line, screeny + cursory);
		scroll();
	}

	/**
	 * Blocks the caller, polling flags set by the key callbacks and commandAction every 64 ms.
	 * Returns -1, -2 or -3 for the new, previous or next window items, and -4 on exit or confirmed
	 * close; every other menu item returns to the editor.
	 */
	public int show() {
		// The loop body sets these flags back to false, so only a flag set during the wait ends
		// the loop.
		while (!exit && !hide) {
			exit = false;
			hide = false;
			menu = false;
			pressed = null;
			display.setCurrent(this);
			while (!exit && !hide && !menu) {
				try {
					Thread.sleep(64L);
				} catch (InterruptedException i) {
				}
			}
			if (menu) {
				pressed = null;
				display.setCurrent(menulist);
				while (pressed == null) {
					try {
						Thread.sleep(64L);
					} catch (InterruptedException i) {
					}
				}
				// Only the back command added in the constructor has priority 1; an implicit List
				// selection arrives as List.SELECT_COMMAND, which has priority 0.
				if (pressed.getPriority() == 1)
					continue;
				switch (menulist.getSelectedIndex()) {
					case (0): // копировать
						if (selectmode) {
							buffer = new String[Math.abs(sel1 - sel0) + 1];
							if (sel1 >= sel0)
								for (int a = sel0; a <= sel1; a++)
									buffer[a - sel0] = (String) strings
											.elementAt(a);
							else
								for (int a = sel1; a <= sel0; a++)
									buffer[a - sel1] = (String) strings
											.elementAt(a);
							selectmode = false;
						}
						break;
					case (1): // вставить
						if (buffer == null)
							break;
						// Each line goes in at the cursor line and the cursor then moves down, so
						// the pasted block keeps its order and ends up above the original cursor
						// line.
						for (int a = 0; a < buffer.length; a++) {
							strings.insertElementAt(buffer[a], screeny + cursory);
							moveCursorDown();
						}
						selectmode = false;
						break;
					case (2): // очистить
						if (selectmode) {
							// Removing the lower index again and again deletes the whole block. In
							// the forward case the cursor also steps up once for each removed line
							// but the last.
							if (sel1 >= sel0)
								for (int a = sel0; a <= sel1; a++) {
									strings.removeElementAt(sel0);
									if (a < sel1)
										moveCursorUp();
								}
							else
								for (int a = sel1; a <= sel0; a++)
									strings.removeElementAt(sel1);
							if (strings.size() == 0)
								strings.addElement("");
							// A block that held the last lines leaves the cursor past the end.
							while (screeny + cursory >= strings.size())
								moveCursorUp();
							cursorx = Math.min(cursorx, ((String) strings.elementAt(screeny + cursory)).length());
							selectmode = false;
						} else {
							// Without a selection the whole text is replaced by one empty line and
							// the view returns to the top.
							strings.removeAllElements();
							strings.addElement("");
							screeny = 0;
							screenx = 0;
							cursory = 0;
							cursorx = 0;
						}
						break;
					case (3): // сохранить
						save();
						break;
					case (4): // компилировать
						save();
						try {
							// Saves first, so the compiler is given the file's folder and name
							// with the current text on disk.
							MPCompiler.compiler.compile(File.folder(file), File.file(file));
						} catch ( Exception e ) {
							MPCompiler.compiler.errorMessage(e.toString());
						}
						break;
					case (5): // сохранить как
						// меняем имя файла
						String s = DisplayLib.prompt("Сохранить как",
								"Введите путь:", file, 128, MPCompiler.CONSTRAINTS,
								"Сохр", "Отмена"
						);
						if (s == null)
							break;
						// The file is written under the new path, but the window keeps its old
						// name, so later saves go back to the first file.
						String t = file;
						file = s;
						save();
						file = t;
						break;
					case (6): // переоткрыть
						if (!DisplayLib.confirm("Внимание",
								"Все несохраненные данные пропадут!",
								"Загр", "Отмена"
						) )
							break;
						load();
						// The reloaded text may be shorter: start again at its top.
						screeny = 0;
						screenx = 0;
						cursory = 0;
						cursorx = 0;
						break;
					case (7): // новое окно
						return -1;
					case (8): // пред. окно
						return -2;
					case (9): // след. окно
						return -3;
					case (10): // faq язык
						MPC.showHelp();
						break;
					case (11): // закрыть
						// выходим из редактора
						if( !DisplayLib.confirm("Внимание",
								"Все несохраненные данные пропадут!",
								"Закр", "Отмена"
						) )
							break;
						return -4;
				}
			}
		}
		return -4;
	}

	/**
	 * Reads the whole file and splits it on '\n', trimming any '\r' at line ends. Example:
	 * "a\r\nb\n" gives "a", "b" and a final empty line. An empty file gives one empty line; a read
	 * error puts the error text in as the file's content.
	 */
	public void load() {
		String data;
		try {
			data = File.readString(file);
		} catch (IOException i) {
			data = "java.lang.IOException: " + i.getMessage();
		}
		int oldeol = 0;
		int eol = 0;
		strings = new Vector(64, 32);
		while ((eol = data.indexOf('\n', oldeol)) >= 0) {
			String line = data.substring(oldeol, eol);
			while (line.endsWith("\r") || line.endsWith("\n"))
				line = line.substring(0, line.length() - 1);
			strings.addElement(line);
			oldeol = eol + 1;
		}
		// Text after the last '\n' becomes the final line. A trailing '\n' or empty data adds an
		// empty line, so strings is never empty.
		if (oldeol < data.length()) {
			strings.addElement(data.substring(oldeol, data.length()));
		} else if ((data.endsWith("\n")) || strings.isEmpty()) {
			strings.addElement("");
		}
		data = null;
	}

	/**
	 * Joins the lines with '\n' and no trailing newline, so a load-save round trip turns CRLF into
	 * LF and keeps the final empty line as a trailing '\n'. A write failure shows an alert instead
	 * of throwing.
	 */
	public void save() {
		String[] line = new String[strings.size()];
		strings.copyInto(line);
		String data = "";
		int laststring = line.length - 1;
		int a;
		// Relies on strings holding at least one line; the last one is appended after the loop
		// without a separator.
		for (a = 0; a < laststring; a++)
			data += line[a] + '\n';
		data += line[a];
		line = null;
		try {
			File.writeString(file, data);
		} catch (IOException i) {
			DisplayLib.alert("Ошибка",
					"Невозможно сохранить данные",
					"Ок"
			);
		}
	}

	public void showSymbolTable() {
		symboltable = true;
	}

	/**
	 * Each one-step move keeps tableposition within 0..0xFFFF and scrolls tablescreen by a row
	 * when the position leaves the visible grid of tablexnum * tableynum cells.
	 */
	public void moveSTLeft() {
		if (tableposition > 0)
			tableposition--;
		if (tableposition < tablescreen)
			tablescreen -= tablexnum;
	}

	public void moveSTRight() {
		if (tableposition < 0xFFFF)
			tableposition++;
		if (tableposition >= (tablescreen + tablexnum * tableynum))
			tablescreen += tablexnum;
	}

	public void moveSTUp() {
		tableposition -= tablexnum;
		if (tableposition < 0x0000) {
			tableposition = 0x0000;
		}
		if (tableposition < tablescreen)
			tablescreen -= tablexnum;
	}

	public void moveSTDown() {
		tableposition += tablexnum;
		if (tableposition >= 0x10000)
			tableposition = 0xFFFF;
		if (tableposition >= (tablescreen + tablexnum * tableynum))
			tablescreen += tablexnum;
	}

	public void moveSTUpScreen() {
		tableposition -= tablexnum * tableynum;
		if (tableposition < 0x0000)
			tableposition = 0x0000;
		// A screen jump can cross several rows, so the window scrolls row by row until the
		// position is back inside it.
		while (tableposition < tablescreen)
			tablescreen -= tablexnum;
	}

	public void moveSTDownScreen() {
		tableposition += tablexnum * tableynum;
		if (tableposition >= 0x10000)
			tableposition = 0xFFFF;
		while (tableposition >= (tablescreen + tablexnum * tableynum))
			tablescreen += tablexnum;
	}

	/**
	 * A long * press toggles selection and anchors it at the current line; key callbacks then keep
	 * sel1 on the cursor line.
	 */
	public void startMark() {
		selectmode = !selectmode;
		sel0 = screeny + cursory;
	}

	/**
	 * Cycles the case mode 0, 1, 2, 0.
	 */
	public void changeRegister() {
		upper++;
		if (upper >= 3) {
			upper = 0;
		}
	}

	/**
	 * Subtracting 32 maps Latin a..z to A..Z and Cyrillic U+0430..U+044F to U+0410..U+042F; other
	 * characters pass through.
	 */
	public char correctRegister(char a) {
		if (upper > 0) {
			if (a >= 'a' && a <= 'z')
				a -= 32;	// A .. Z
			if (a >= '\u0430' && a <= '\u044f')
				a -= 32;	// А .. Я
		}
		return a;
	}

	/**
	 * Only records the command; show() reads it on its next poll.
	 */
	public void commandAction(Command c, Displayable d) {
		pressed = c;
	}

	/**
	 * Timer job that commits the waiting multi-tap letter after the 512 ms delay and repaints.
	 */
	public static class EditTimerTask extends TimerTask {

		private final GraphicEditWindow editor;

		public EditTimerTask(GraphicEditWindow editor) {
			this.editor = editor;
		}

		/**
		 * Runs on the Timer's thread, not the key-event thread.
		 */
		public void run() {
			editor.preferenceChar();
			editor.repaint();
		}
	}
}
