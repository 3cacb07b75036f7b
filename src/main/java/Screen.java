/*
 * Holds per-screen state (two softkey label slots and a text alignment) and copies it onto
 * ScreenManager.canvas only while this screen is ScreenManager.current. Subclasses override the
 * empty key, show, hide and paint hooks.
 */
import javax.microedition.lcdui.Graphics;

public class Screen
{

    public String[] labels;
    public int textAlign;
    public static int screenWidth = 130;
    public static int screenHeight = 130;

    public Screen()
    {
        labels = new String[2];
        textAlign = 1;
    }

    /**
     * Does nothing, not even storing the label, until ScreenManager.canvas exists. idx must be 0
     * or 1 because the array has two slots.
     */
    public final void setLabel(String text, int idx)
    {
        if(ScreenManager.canvas == null)
        {
            return;
        } else
        {
            labels[idx] = text;
            if(this == ScreenManager.current)
                ScreenManager.canvas.setLabel(text, idx);
            return;
        }
    }

    public final void setAlign(int which)
    {
        if(ScreenManager.canvas == null)
        {
            return;
        } else
        {
            textAlign = which;
            if(this == ScreenManager.current)
                ScreenManager.canvas.textAlign = which;
            return;
        }
    }

    public void onKeyPressed(int i)
    {
    }

    public void onKeyReleased(int i)
    {
    }

    public void onKeyTyped(int i, int j, char ch)
    {
    }

    public void onShow()
    {
    }

    public void onHide(int i)
    {
    }

    public void paint(Graphics graphics)
    {
    }
}
