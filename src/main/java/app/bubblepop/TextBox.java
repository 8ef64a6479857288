package app.bubblepop;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

import z.playw.bubbles.GameMIDlet;

public final class TextBox {
    public Font font;
    public short[][] lines;
    public String text = "";
    public int result = 0;
    public int mode = 0;
    public int width = 0;
    public int height = 0;
    public int top = 0;
    public int backColor = 12632256;
    private boolean dirty;
    private boolean running;
    private boolean filled = false;
    public int maxLen;
    public int minLen;
    public boolean scrollable = false;
    public int scrollBarHeight = 0;
    public int scrollStep = 0;
    public int scrollPos = 0;
    public int visibleLines = 0;
    public int scrollSpeed = 10;

    static {
        MultiME.classLoaded("z.g");
    }

    private TextBox(String text, Font font, int mode, int width, int height, boolean filled) {
        dirty = true;
        this.filled = filled;
        this.text = text;
        this.font = font;
        this.width = width;
        lines = font.wrap(this.text.toCharArray(), this.width - 15);
        this.height = (font.lineHeight + font.lineSpacing) * (lines.length + 1);
        if (this.height > height) {
            this.height = height;
            lines = font.wrap(this.text.toCharArray(), this.width - 10 - 9);
            visibleLines = (this.height - 6 - font.lineHeight - font.lineSpacing) / (font.lineHeight + font.lineSpacing);
            scrollable = true;
            this.width += 9;
            scrollBarHeight = this.height - 30;
            scrollStep = (scrollBarHeight << 10) / (lines.length - visibleLines + 1);
            top = (128 - this.height >> 1) + font.lineHeight;
        } else {
            top = (128 - this.height >> 1) + (font.lineHeight >> 1);
        }
        if (mode == 2) {
            top = (128 - this.height >> 1) + font.lineHeight;
        }
        this.mode = mode;
    }

    public final void paint(Graphics g) {
        if (dirty) {
            int y;
            int x;
            g.setColor(0);
            if (filled) {
                g.fillRect(0, 0, 127, 127);
            } else {
                x = 0;
                while (x < 128) {
                    y = 0;
                    while (y < 128) {
                        g.drawLine(x, y, x, y);
                        y += 2;
                    }
                    x += 2;
                }
            }
            dirty = false;
        }
        paintText(g);
        paintButtons(g);
    }

    private final void paintButtons(Graphics g) {
        g.setClip(0, 0, 128, 128);
        switch (mode) {
            case 1:
                BubbleCanvas.drawOkButton(g, 1, 115);
                BubbleCanvas.drawCancelButton(g, 126, 115);
                break;
            case 2:
                break;
            case 3:
                if (BubbleCanvas.textInput.buffer.length() > 0) {
                    BubbleCanvas.drawOkButton(g, 1, 115);
                    font.drawString(g, "C", 126, 115, 20);
                    break;
                }
            default:
                BubbleCanvas.drawBackButton(g, 126, 115);
                break;
        }
    }

    private static int shadeColor(int color, int offset) {
        int r = (color & 255) + offset;
        int gVal = ((color & 0xff00) >> 8) + offset;
        int bVal = ((color & 16711680) >> 16) + offset;
        if (r > 255) {
            r = 255;
        }
        if (r < 0) {
            r = 0;
        }
        if (gVal > 255) {
            gVal = 255;
        }
        if (gVal < 0) {
            gVal = 0;
        }
        if (bVal > 255) {
            bVal = 255;
        }
        if (bVal < 0) {
            bVal = 0;
        }
        return -16777216 | (bVal & 255) << 16 | (gVal & 255) << 8 | (r & 255);
    }

    private final void paintText(Graphics g) {
        int x = (128 - width >> 1);
        int y = (128 - (height + 10 + 5) >> 1);
        BubbleCanvas.drawPanel(g, null, x, y, width, height + 10 + 5, false);
        int offset = (scrollPos % scrollSpeed) * (font.lineHeight + font.lineSpacing) / scrollSpeed;
        if (scrollable) {
            // x now holds the scroll bar's left edge
            x = (128 + width >> 1) - 9;
            g.setClip(0, 0, 128, 128);

            g.setColor(shadeColor(backColor, 50));
            g.fillRect(x, top + 5, 5, scrollBarHeight + 1);
            g.setClip(0, 0, 128, 128);

            g.setColor(shadeColor(backColor, -50));
            g.fillRect(x + 1, (top + 1 + 5) + ((scrollPos / scrollSpeed * scrollStep) >> 10), 3, scrollStep >> 10 > 0 ? scrollStep >> 10 : 1);
            g.setClip(0, 0, 128, 128);

            g.setColor(scrollPos / scrollSpeed == 0 ? 0 : 13290186);
            g.fillRect(x - 1, top + 1, 7, 1);
            g.fillRect(x, top, 5, 1);
            g.fillRect(x + 1, top - 1, 3, 1);
            g.fillRect(x + 2, top - 2, 1, 1);

            g.setColor(scrollPos / scrollSpeed + visibleLines >= lines.length ? 0 : 13290186);
            g.fillRect(x - 1, top + scrollBarHeight + 8, 7, 1);
            g.fillRect(x, top + scrollBarHeight + 9, 5, 1);
            g.fillRect(x + 1, top + scrollBarHeight + 10, 3, 1);
            g.fillRect(x + 2, top + scrollBarHeight + 11, 1, 1);

            g.setClip((128 - width - 9 >> 1), top, width, scrollBarHeight + 5);
            font.drawLines(g, text.toCharArray(), lines, (128 - width - 9 >> 1), top - offset, width, 3, scrollPos / scrollSpeed, visibleLines + 1);
        } else {
            g.setClip(0, 0, 128, 128);
            font.drawText(g, text.toCharArray(), (128 - width >> 1), top, width - 4, height - 4, 17, lines);
        }
        if (mode == 3) {
            g.setClip(0, 0, 128, 128);
            font.drawString(g, BubbleCanvas.textInput.buffer.toString(), 64, (128 - height >> 1) + height + 5, 33);
        }
    }

    public static final int showDialog(String text, Font font, int backColor, int mode) {
        return runDialog(text, font, backColor, mode, 108, 96, false);
    }

    public static final String inputText(String title, Font font, int backColor, int minLen, int maxLen) {
        return inputTextDialog(title, font, backColor, minLen, maxLen, 108, 96);
    }

    public static final void showDialogAndWait(String text, Font font, int backColor, Thread waitThread) throws Exception {
        runDialogAndWait(text, font, backColor, waitThread, 108, 96);
    }

    private static void runDialogAndWait(String text, Font font, int backColor, Thread waitThread, int width, int height) throws Exception {
        BubbleCanvas.activeDialog = new TextBox(text, font, 2, width, height, false);
        BubbleCanvas.activeDialog.backColor = backColor;
        if (GameMIDlet.gameCanvas != null) {
            GameMIDlet.gameCanvas.redraw();
        }
        waitThread.join();
        BubbleCanvas.activeDialog = null;
        System.gc();
    }

    private static String inputTextDialog(String title, Font font, int backColor, int minLen, int maxLen, int width, int height) {
        BubbleCanvas.activeDialog = new TextBox(title, font, 3, width, height, false);
        BubbleCanvas.activeDialog.backColor = backColor;
        BubbleCanvas.activeDialog.maxLen = maxLen;
        BubbleCanvas.activeDialog.minLen = minLen;
        BubbleCanvas.textInput.setActive(true);
        if (BubbleCanvas.textInput.buffer.length() > 0) {
            BubbleCanvas.textInput.buffer.delete(0, BubbleCanvas.textInput.buffer.length());
        }
        BubbleCanvas.activeDialog.loop();
        BubbleCanvas.textInput.active = false;
        BubbleCanvas.activeDialog = null;
        System.gc();
        return BubbleCanvas.textInput.buffer.toString();
    }

    public static final int runDialog(String text, Font font, int backColor, int mode, int width, int height, boolean filled) {
        BubbleCanvas.activeDialog = new TextBox(text, font, mode, width, height, filled);
        BubbleCanvas.activeDialog.backColor = backColor;
        BubbleCanvas.activeDialog.loop();
        int result = BubbleCanvas.activeDialog.result;
        BubbleCanvas.activeDialog = null;
        System.gc();
        return result;
    }

    public final void keyPressed(char key) {
        if (mode == 2) {
            return;
        }
        switch (key) {
            case '\0':
                break;
            case '\u0001':
            case '\t':
                switch (mode) {
                    case 0:
                        result = 0;
                        break;
                    case 1:
                        if (key != '\u0001') {
                            return;
                        }
                        result = 2;
                        break;
                    case 3:
                        if (BubbleCanvas.textInput.buffer.length() > 0) {
                            BubbleCanvas.textInput.buffer.deleteCharAt(BubbleCanvas.textInput.buffer.length() - 1);
                            return;
                        }
                        break;
                    default:
                        return;
                }
                running = false;
                return;
            case '\u0002':
            case '5':
                if (mode == 3) {
                    return;
                }
                break;
            case '\u0005':
            case '2':
                if (scrollable) {
                    scrollPos -= 5;
                    if (scrollPos < 0) {
                        scrollPos = 0;
                    }
                }
                return;
            case '\u0006':
            case '8':
                if (scrollable) {
                    scrollPos += 5;
                    if (scrollPos >= (lines.length - visibleLines) * scrollSpeed) {
                        scrollPos = (lines.length - visibleLines) * scrollSpeed;
                    }
                }
                return;
            default:
                return;
        }
        switch (mode) {
            case 0:
                result = 0;
                break;
            case 1:
                result = 1;
                break;
            case 3:
                if (BubbleCanvas.textInput.buffer.length() >= minLen && BubbleCanvas.textInput.buffer.length() <= maxLen) {
                    break;
                }
                return;
            default:
                return;
        }
        running = false;
    }

    private void loop() {
        running = true;
        while (running) {
            if (mode != 2) {
                GameMIDlet.gameCanvas.processInput();
            }
            if (GameMIDlet.gameCanvas != null && BubbleCanvas.running) {
                GameMIDlet.gameCanvas.redraw();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("z.g");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
