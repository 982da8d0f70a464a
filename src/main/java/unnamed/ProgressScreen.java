/*
 * Draws a full-screen progress page: a title bar, an accent strip, a centred wrapped message, and
 * a progress bar that shows either a fraction or an indefinite animation. configure sets the text,
 * font, colour and optional command, then recomputes the layout. onSizeChanged rewraps the
 * message, so paint relies on lines having been built by one of these first. The optional command
 * reports a dismiss event to the host.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Displays a progress bar.
 */
public final class ProgressScreen extends Screen
{
    private final ResultCallback host;
    private final TitleBar header;
    private final ProgressBar bar;
    private Font font;
    private int color;
    private String text;
    private Vector lines;
    private Command command;
    private int keyCount;
    private boolean dismissed;
    
    public ProgressScreen(ResultCallback host)
    {
        this.host = host;
        bar = new ProgressBar(canvas);
        header = new TitleBar(canvas);
    }

    public String toString()
    {
        return "ProgressScreen";
    }
    
    public void configure(Font font, int trackColor, int fillColor, int color, String message, Command command, boolean indefinite)
    {
        this.font = font;
        this.color = color;
        this.text = message;
        this.command = command;
        keyCount = 0;
        int width = canvas.getWidth(), height = canvas.getContentHeight();
        bar.configure(contentWidth(width), 8, Palette.FILL, Palette.TRACK, Palette.BORDER, indefinite);
        onSizeChanged(width, height);
    }

    public void attach()
    {
        canvas.show(this);
        // Set after showing; setProgress consumes it on its next negative value.
        dismissed = true;
    }
    
    public void onCommand(Command command)
    {
        if (command == this.command)
        {
            bar.setProgress(0);
            host.onResult(ClientController.EVENT_DISMISS, command);
        }
    }

    public void paint(Graphics g)
    {
        int x = 0, y = 0;
        int width = canvas.getWidth(), height = canvas.getContentHeight();
        g.setColor(Palette.BACKGROUND);
        g.fillRect(x, y, width, height);
        header.title = null;
        header.paint(g, x, y);
        y += header.height;
        g.setColor(Palette.ACCENT);
        g.fillRect(x, y, width, 8);
        y += 8;
        y += 10;
        int lineHeight = canvas.getAdjustedFontHeight(font);
        // The free height is split into thirds and one third goes above the text. For example,
        // height 300 with a 30-pixel title and three 20-pixel lines gives (300 - 48 - 60 - 18) / 3
        // = 58; a negative value adds nothing.
        int spacing = (height - y - (lines.size() * lineHeight) - 10 - 8) / 3;
        if (spacing > 0)
            y += spacing;
        g.setColor(color);
        g.setFont(font);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x + (width / 2), y,
                         Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
        y += 10;
        // After five presses of the 3 key, the configured host is shown.
        if (keyCount == 5)
        {
            String host = canvas.platform.getAppPropertyOr
                ("Cymeza-Host", "");
            g.setFont(canvas.mediumFont);
            g.drawString(host, x, y,
                         Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        // The bar starts 10 pixels in, matching the 20 pixels that contentWidth removes.
        bar.paint(g, 10, y);
    }

    public void onHide()
    {
        bar.stopAnimation();
        canvas.clearCommands();
    }

    public void onShow()
    {
        if (command != null)
            canvas.addCommand(command);
        bar.startAnimation();
    }

    public void onSizeChanged(int width, int height)
    {
        header.setSize(width, height);
        lines = TextWrap.wrap(text, width, font);
        bar.setSize(contentWidth(width), 8);
    }

    public void onKey(int key)
    {
        switch (key)
        {
            case Canvas.KEY_NUM3:
                keyCount++;
                break;
        }
    }
    
	public boolean isIndeterminate()
	{
		return bar.animated;
	}    

    public void setIndeterminate(boolean indefinite)
    {
        bar.stopAnimation();
        bar.setProgress(0);
        bar.setAnimated(indefinite);
        bar.startAnimation();
        canvas.repaint();
    }

    public void setProgress(int progress)
    {
        // A negative value switches the bar to animated mode at zero without restarting its
        // animation or repainting; the first such call after attach also clears the dismissed
        // flag.
        if (progress < 0)
        {
            bar.stopAnimation();
            bar.setProgress(0);
            bar.setAnimated(true);
            if (dismissed)
            {
            	dismissed = false;
            	return;
            }
        }
        else
        {
            bar.setProgress(progress);
            canvas.repaint();
        }
    }

    private static int contentWidth(int width) {
        // Leaves a 10-pixel margin on each side: 240 gives 220, while a width under 20 is used
        // unchanged.
        return ((width - 20) < 0) ? width : (width - 20);
    }
}
