import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text entry: a plain MIDP TextBox shown in place of the game canvas, so the handset's own input
 * method types the Chinese texts and the digits. OK leaves the text in GameCanvas.text and 100 in
 * the caller's cursor, Cancel leaves -1 there. Either way the canvas comes back and the caller's
 * onUpdate runs next, as after popScreen.
 */
public final class TextEntry extends TextBox implements CommandListener
{
	public static final Command OK = new Command("确定", Command.OK, 1);
	public static final Command CANCEL = new Command("取消", Command.CANCEL, 2);
	public GameCanvas3 caller;

	public TextEntry(GameCanvas3 caller, String title, String text, int maxSize, int constraints)
	{
		super(title, text, Math.max(maxSize, text.length()), constraints);
		this.caller = caller;
		addCommand(OK);
		addCommand(CANCEL);
		setCommandListener(this);
	}

	/**
	 * Opens the entry for the screen that reads the text. digits selects the numeric input
	 * (phone numbers, amounts, ranks); text is what the box starts with.
	 */
	public static final void open(GameCanvas3 caller, String title, String text, int maxSize, boolean digits)
	{
		FkFk5.instance.display.setCurrent(new TextEntry(caller, title, text, maxSize, digits ? TextField.NUMERIC : TextField.ANY));
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// A numeric box hands back a decimal integer, as its callers parse it: OK waits for one.
		if (command == OK && getConstraints() == TextField.NUMERIC)
		{
			try
			{
				Integer.parseInt(getString());
			}
			catch (NumberFormatException e)
			{
				return;
			}
		}
		GameCanvas3.resources.text = getString();
		caller.cursor = command == OK ? 100 : -1;
		FkFk5.instance.display.setCurrent(GameCanvas3.game);
		// Hiding the canvas marked it suspended and stopped the music; this return is no pause,
		// so the "按任意键继续" overlay is dropped and the menu music plays on.
		GameCanvas3.game.suspended = false;
		GameCanvas3.resources.triggerEvent(40, false);
		caller.transition = 3;
	}
}
