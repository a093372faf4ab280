/*
 * Runs a file browser MIDlet with several slots, each either listing a directory or holding a
 * graphic editor for one file, and starts file actions and compilation from it. The constructor
 * hands the shared Display to each UI helper class and stores the instance in a static field.
 * startApp then creates the compiler and stays in the fileSystem loop until it returns, then ends
 * the MIDlet. paths and windows are parallel arrays indexed by the current slot i, and every slot
 * change grows, shrinks or indexes both together.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MPCompiler extends MIDlet
{
	/**
	 * Input constraints passed to every name prompt in the browser.
	 */
	public static int CONSTRAINTS=TextField.ANY;
	public static MPCompiler current;
	/**
	 * Created in startApp; pauseApp reads its progress window text for the stage name.
	 */
	public static MPC compiler;

	public MPCompiler()
	{
		super();

		// Each helper keeps the Display statically, so this must run before any of them shows a
		// screen.
		DisplayLib.setDisplay(Display.getDisplay(this));
		GraphicEditWindow.setDisplay(Display.getDisplay(this));
		ProgressWindow.setDisplay(Display.getDisplay(this));
		MPC.setDisplay(Display.getDisplay(this));

		current=this;
	}
	/**
	 * Set by the first startApp; the phone calls startApp again when it resumes after pauseApp.
	 */
	boolean started;
	public void startApp ()
	{
		// On resume the browser loop started first is still running and goes on.
		if(started)
			return;
		started=true;
		compiler=new MPC();

		fileSystem();

		// Reached only when fileSystem returns, on the exit command or after the fatal alert.
		destroyApp(false);
	}

	public void pauseApp ()
	{
		// The phone calls this on its UI thread, where a dialog would wait forever, so the question
		// is asked from a thread of its own and pauseApp returns at once.
		new Thread()
		{
			public void run()
			{
				if(!DisplayLib.confirm("Прерывание", "Компиляция была прервана на этапе '"+getCompileAction()+"'. Продолжить?", "Да", "Нет"))
				{
					destroyApp(false);
				}
			}
		}.start();
	}

	public void destroyApp (boolean unconditional)
	{
		notifyDestroyed();
	}
	/**
	 * Each pass looks at the current slot's path: a file path is shown in its editor window, and a
	 * directory path is listed. The value that screen returns picks the next slot, path or action.
	 */
	void fileSystem()
	{
		String paths[]=new String[]{"A:/"};
		// windows[k] holds the editor for paths[k] while that path is a file, and null while it is
		// a directory.
		GraphicEditWindow windows[]=new GraphicEditWindow[]{null};

		int i=0;
		while(true)
		{
			System.out.print(paths[i]);

			boolean isDir=false;
			try
			{
				// A failure here is not retried; the loop ends after the alert.
				isDir=File.isDirectory(paths[i]);
			}
			catch(IOException E)
			{
				DisplayLib.alert("Фатал еррор", "Произошла ошибка при получении информации об файле/папке. В результате " +
					"пыток безопасности мидлет завершает работу.", "Выход");
				// startApp ends the MIDlet once the loop returns.
				return;
			}
			if(!isDir)
			{
				System.out.print("showfile");
				// The editor is built once per file and reused on later passes, so switching slots
				// does not rebuild it.
				if(windows[i]==null)
				{
					windows[i]=new GraphicEditWindow(paths[i]);
				}
				// -1 opens a new slot at the root, -2 and -3 step to the previous or next slot
				// with wraparound, and -4 drops the editor and sets the path to File.subDir of it.
				// Any other value leaves the slot as it is, so the editor is shown again.
				switch(windows[i].show())
				{
					case -1:
					{
						String _paths[]=new String[paths.length+1];
						System.arraycopy(paths, 0, _paths, 0, paths.length);
						paths=_paths;
						GraphicEditWindow _windows[]=new GraphicEditWindow[windows.length+1];
						System.arraycopy(windows, 0, _windows, 0, windows.length);
						windows=_windows;
						// The new slot is last and becomes current; its editor entry starts null.
						i=paths.length-1;
						paths[i]="A:/";
						break;
					}
					case -2:
					{
						// Wraps around: from slot 0 with three slots, i becomes 2.
						if(--i<0)
							i=paths.length-1;
						break;
					}
					case -3:
					{
						i++;
						if(i==paths.length)
							i=0;
						break;
					}
					case -4:
					{
						windows[i]=null;
						paths[i]=File.subDir(paths[i]);
						break;
					}
				}
				continue;
			}

			String list[]=null;
			boolean sucess=false;
			// Repeats while the user picks retry; choosing no sets sucess with list still null,
			// which the check below turns into a move to File.subDir of the path.
			while(!sucess)
			{
				try
				{
					list=File.list(paths[i]);
					sucess=true;
				}
				catch(IOException E)
				{
					sucess=!DisplayLib.confirm("Ошибка", "Невозможно получить список файлов в директории "
							+paths[i]+". Попробовать еще раз?", "Еще раз", "Нет");
				}
			}
			if(!sucess || list==null)
			{
				paths[i]=File.subDir(paths[i]);
				continue;
			}
			// negative values are menu commands, others are indices into the list
			int act=DisplayLib.showFileList(list, i);

			switch(act)
			{
				case -1:
				{
					paths[i]=File.subDir(paths[i]);
					break;
				}
				case -2:
				{
					return;
				}
				case -3:
				{
					// A null name means the prompt was cancelled; the new entry is created
					// directly under the current directory path.
					String name=DisplayLib.prompt("Создать", "введите имя:",
							"", 64, MPCompiler.CONSTRAINTS,
							"Ок", "Отмена");
					if(name!=null)
						try
						{
							File.create(paths[i]+name);
						}
						catch(IOException E)
						{
							DisplayLib.alert("Ошибка", "Невозможно создать "+name, "Ок");
						}
					break;
				}
				case -4:
				{
					DisplayLib.alert("Информация", "Компилятор к мобильному паскалю by (c) ExampleDev\n"+
							"Версия: 1.0\n"+
							"Смотрите хелп на http://forum.s-c.ru/ в разделе Java-программы в теме MobilePascal", "Назад");
					break;
				}
				case -5:
				{
					// The root is A:/ and listed directories are appended with their trailing
					// slash, so adding fileListSelectedString to the path gives the entry's full
					// name.
					if(DisplayLib.confirm("Подтвердите",
									"Удалить\n"+
									DisplayLib.fileListSelectedString,
								"Да", "Нет"))
						try
						{
							File.delete(paths[i]+DisplayLib.fileListSelectedString);
						}
						catch(IOException E) { DisplayLib.alert("Ошибка", "Невозможно удалить "+DisplayLib.fileListSelectedString, "Ок"); }
					break;
				}
				case -6:
				{
					String name=DisplayLib.prompt("Переименовать", "введите имя:",
							DisplayLib.fileListSelectedString, 64, MPCompiler.CONSTRAINTS,
							"Ок", "Отмена");
					if(name==null)break;
					try
					{
						File.rename(paths[i]+DisplayLib.fileListSelectedString, paths[i]+name);
					}
					catch(IOException E) { DisplayLib.alert("Ошибка", "Невозможно переименовать "+DisplayLib.fileListSelectedString, "Ок"); }
					break;
				}
				case -7:
				{
					if(!(paths[i]+DisplayLib.fileListSelectedString).endsWith(".mpsrc"))
					{
						DisplayLib.alert("Ошибка", "Редактировать можно только .mpsrc файлы", "Ок");
						break;
					}
					// With the slot path now naming a file, the next pass finds it is not a
					// directory and opens the editor.
					paths[i]+=DisplayLib.fileListSelectedString;
					break;
				}
				case -8:
				{
					if(--i<0)
						i=paths.length-1;
					break;
				}
				case -9:
				{
					i++;
					if(i==paths.length)
						i=0;
					break;
				}
				case -10:
				{
					String _paths[]=new String[paths.length+1];
					System.arraycopy(paths, 0, _paths, 0, paths.length);
					paths=_paths;
					GraphicEditWindow _windows[]=new GraphicEditWindow[windows.length+1];
					System.arraycopy(windows, 0, _windows, 0, windows.length);
					windows=_windows;
					i=paths.length-1;
					paths[i]="A:/";
					break;
				}
				case -11:
				{
					if(paths.length==1)
						DisplayLib.alert("Извините", "нельзя закрывать последнее окно", "Ок");
					else
					{
						// Removes slot i from both arrays: with three slots and i=1, entries 0 and
						// 2 become 0 and 1, and i stays 1, now pointing at the slot that followed.
						String _paths[]=new String[paths.length-1];
						System.arraycopy(paths, 0, _paths, 0, i);
						System.arraycopy(paths, i+1, _paths, i, _paths.length-i);
						paths=_paths;
						GraphicEditWindow _windows[]=new GraphicEditWindow[windows.length-1];
						System.arraycopy(windows, 0, _windows, 0, i);
						System.arraycopy(windows, i+1, _windows, i, _windows.length-i);
						windows=_windows;
						// Closing the last slot, e.g. i=2 of three, leaves i equal to the new
						// length 2, so it wraps to 0.
						if(i==paths.length)
							i=0;
					}
					break;
				}
				case -12:
				{
					if(!(paths[i]+DisplayLib.fileListSelectedString).endsWith(".mpsrc"))
					{
						DisplayLib.alert("Ошибка", "Компилировать можно только .mpsrc файлы", "Ок");
						break;
					}
					// The directory path and the entry name are passed separately.
					compiler.compile(paths[i], DisplayLib.fileListSelectedString);
					break;
				}
				default:
				{
					// Appending an entry name descends into it, or opens a .mpsrc in the editor; slots
					// holding an editor keep their path.
					if(!list[act].endsWith("/") && !list[act].endsWith(".mpsrc"))
					{
						DisplayLib.alert("Ошибка", "Редактировать можно только .mpsrc файлы", "Ок");
						break;
					}
					if(windows[i]==null)//if no graphic editor mode
						paths[i]+=list[act];
					break;
				}
			}
		}
	}
	String getCompileAction()
	{
		// Used by pauseApp as the name of the interrupted stage.
		return compiler.progress.getText();
	}
}
