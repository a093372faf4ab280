/*
 * Shows a form with a text line and a gauge to report progress. It records the last command
 * pressed on the form so a caller can poll getPressedCommand. The static display must be set
 * through setDisplay before show or setText, which the MIDlet constructor does.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public class ProgressWindow implements CommandListener
{
	static Display display;
	Form progressForm;
	StringItem progressString;
	Gauge progressGauge;
	/**
	 * Null until the first press, then the latest command; it is never cleared.
	 */
	Command pressed;
	public ProgressWindow(String title, String text, int maxValue, int value)
	{
		progressForm=new Form(title);
		progressString=new StringItem("", text);
		progressForm.append(progressString);
		// false makes the gauge display-only, so the user cannot change the value.
		progressGauge=new Gauge("", false, maxValue, value);
		progressForm.append(progressGauge);
		progressForm.setCommandListener(this);
	}
	public void show()
	{
		display.setCurrent(progressForm);
	}
	public void setText(String s)
	{
		// Updating the text also brings the form to the front.
		show();
		progressString.setText(s);
	}
	public String getText()
	{
		return progressString.getText();
	}
	public void setValue(int value)
	{
		progressGauge.setValue(value);
	}
	public int getValue()
	{
		return progressGauge.getValue();
	}
	public void setMaxValue(int maxValue)
	{
		progressGauge.setMaxValue(maxValue);
	}
	public int getMaxValue()
	{
		return progressGauge.getMaxValue();
	}
	public void setTitle(String title)
	{
		progressForm.setTitle(title);
	}
	public String getTitle()
	{
		return progressForm.getTitle();
	}
	public Command getPressedCommand()
	{
		return pressed;
	}
	public void addCommand(Command cmd)
	{
		progressForm.addCommand(cmd);
	}
	public void removeCommand(Command cmd)
	{
		progressForm.removeCommand(cmd);
	}
	public static void setDisplay(Display display)
	{
		ProgressWindow.display=display;
	}
	public void commandAction(Command command, Displayable displayable)
	{
		pressed=command;
	}
}
