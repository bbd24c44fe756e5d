/*
 * Shows either a scrolling titled list of ListItem rows with an animated selection cursor, or,
 * when given a name buffer, a screen that edits three letters in place. addItem measures how many
 * rows fit, and selectFirst, selectLast, moveDown and moveUp keep selected inside the window
 * firstVisible..lastVisible that paint draws. Keys go to the selected or next selectable item, or
 * in name mode move the cursor until the last confirm returns to the parent panel through
 * host.menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Прокручиваемый список пунктов и экран ввода имени.
 */
public final class ListPanel {
    private String title;
    private Vector items;
    private int selected;
    private Micro host;
    private int margin;
    public int textX;
    private int itemX;
    private int rowGap;
    private Font titleFont;
    private Font itemFont;
    private Font defaultFont;
    private int firstVisible;
    private int lastVisible;
    private int width;
    private int height;
    private int visibleCount;
    private ListPanel parent;
    private boolean nameEntry;
    private byte[] nameChars = null;
    private int cursor;
    private int blinkFrame;

    /**
     * Fonts and the row estimate come from the canvas size; screens 100 pixels tall or less drop
     * the title. With no title, height 160 and an item baseline of 14, (160 - 2 - 10) / 16 = 9
     * rows, capped at 13; addItem later replaces this estimate.
     */
    public ListPanel(String title, Micro host, ListPanel parent, byte[] nameChars) {
        this.title = title;
        selected = -1;
        items = new Vector();
        this.host = host;
        this.parent = parent;
        width = host.canvas.getWidth();
        height = host.canvas.getHeight();
        
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        if (width >= 128) {
            itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        } else {
            itemFont = defaultFont;
        }
        
        // LayoutMetrics is static, so this overwrites the font and size set by any earlier panel;
        // heights of non-selectable rows are read back from it.
        LayoutMetrics.setFont(defaultFont);
        LayoutMetrics.setScreenSize(width, height);
        margin = 1;
        
        if (width <= 100) {
            textX = 6;
        } else {
            textX = 9;
        }
        
        if (height <= 100) {
            this.title = "";
        }
        
        itemX = textX + 7;
        rowGap = 2;
        blinkFrame = 0;
        
        if (!this.title.equals("")) {
            visibleCount = (height - (margin << 1) - 10 - titleFont.getBaselinePosition()) / (itemFont.getBaselinePosition() + rowGap);
        } else {
            visibleCount = (height - (margin << 1) - 10) / (itemFont.getBaselinePosition() + rowGap);
        }
        
        // A non-null buffer puts every method into name-entry mode; the array is kept by
        // reference, so edits appear in the caller's array and in getNameChars.
        if (nameChars != null) {
            nameEntry = true;
            cursor = 0;
            textX = 8;
            this.nameChars = nameChars;
        } else {
            nameEntry = false;
        }
        
        if (visibleCount > 13) {
            visibleCount = 13;
        }
    }

    /**
     * Picks the first selectable item among the first visibleCount, else 0, and moves the window
     * to the top; with no items lastVisible becomes -1, so paint draws no rows.
     */
    public final void selectFirst() {
        if (nameEntry) {
            cursor = 0;
            return;
        }
        if (items == null) {
            return;
        }
        
        selected = 0;
        for (int i = 0; i < items.size() && i < visibleCount; ++i) {
            if (((ListItem) items.elementAt(i)).isSelectable()) {
                selected = i;
                break;
            }
        }
        
        firstVisible = 0;
        lastVisible = items.size() - 1;
        if (lastVisible > visibleCount - 1) {
            lastVisible = visibleCount - 1;
        }
    }

    /**
     * Wraps to the bottom: the last selectable item found scanning down to index 1, else the last
     * item; the window starts visibleCount rows before the end, clamped at 0.
     */
    private void selectLast() {
        selected = items.size() - 1;
        for (int i = items.size() - 1; i > 0; --i) {
            if (((ListItem) items.elementAt(i)).isSelectable()) {
                selected = i;
                break;
            }
        }
        
        firstVisible = items.size() - visibleCount;
        if (firstVisible < 0) {
            firstVisible = 0;
        }
        
        lastVisible = items.size() - 1;
        if (lastVisible > selected + visibleCount) {
            lastVisible = selected + visibleCount;
        }
    }

    /**
     * Re-measures the fit on each add by stacking the heights of the earlier items below the title
     * offset, stopping once a row would pass height - 2*margin - 10; the count is 1 plus each
     * earlier row that fits, so a third item with two fitting rows gives 3. Selection and scroll
     * then reset via selectFirst.
     */
    public final void addItem(ListItem item) {
        int yPos = margin;
        visibleCount = 1;
        items.addElement(item);
        
        if (!title.equals("")) {
            yPos = titleFont.getBaselinePosition() + 2;
        }
        
        if (height < 100) {
            ++yPos;
        } else {
            yPos += 4;
        }
        
        for (int i = 0; i < items.size() - 1; ++i) {
            int lineHeight;
            if (((ListItem) items.elementAt(i)).isSelectable()) {
                lineHeight = itemFont.getBaselinePosition();
            } else {
                if (LayoutMetrics.getLineHeight() < Dimens.iconHeights[5]) {
                    lineHeight = Dimens.iconHeights[5];
                } else {
                    lineHeight = LayoutMetrics.getLineHeight();
                }
            }
            
            yPos += lineHeight + rowGap;
            if (yPos > height - (margin << 1) - 10) {
                break;
            }
            ++visibleCount;
        }
        
        if (visibleCount > 13) {
            visibleCount = 13;
        }
        
        selectFirst();
    }

    public final void moveDown() {
        // The letter steps backwards, Z down to A, then space, then back to Z.
        if (nameEntry) {
            if (nameChars[cursor] == 32) {
                nameChars[cursor] = 90; // 'Z'
                return;
            }
            
            --nameChars[cursor];
            if (nameChars[cursor] < 65) { // 'A'
                nameChars[cursor] = 32;
            }
            return;
        }
        
        if (items.size() == 0) {
            return;
        }
        
        // On a non-selectable row the window scrolls down one and its new last row is selected,
        // unless the list end is already shown.
        if (!((ListItem) items.elementAt(selected)).isSelectable()) {
            if (lastVisible >= items.size() - 1) return;
            ++lastVisible;
            selected = lastVisible;
            ++firstVisible;
        } else {
            ++selected;
            if (selected > items.size() - 1) {
                selectFirst();
                return;
            }
            
            boolean isFound = false;
            int tempSelected;
            
            // Searches no further than one row below the window; with no hit the window scrolls
            // while items remain, otherwise the selection steps back.
            for (tempSelected = selected; tempSelected <= lastVisible + 1 && tempSelected < items.size(); ++tempSelected) {
                if (((ListItem) items.elementAt(tempSelected)).isSelectable()) {
                    isFound = true;
                    break;
                }
            }
            
            if (isFound) {
                selected = tempSelected;
            } else {
                if (lastVisible < items.size() - 1) {
                    ++lastVisible;
                    ++firstVisible;
                } else {
                    --selected;
                }
            }
            
            // A selection below the window pulls the window down one, clamped to the list end, and
            // lands on its last row.
            if (selected > lastVisible) {
                ++firstVisible;
                ++lastVisible;
                if (lastVisible > items.size() - 1) {
                    lastVisible = items.size() - 1;
                }
                selected = lastVisible;
            }
        }
    }

    public final void moveUp() {
        // The letter steps forward, A up to Z, then space, then back to A.
        if (nameEntry) {
            if (nameChars[cursor] == 32) {
                nameChars[cursor] = 65; // 'A'
                return;
            }
            
            ++nameChars[cursor];
            if (nameChars[cursor] > 90) { // 'Z'
                nameChars[cursor] = 32;
            }
            return;
        }
        
        if (items.size() == 0) {
            return;
        }
        
        --selected;
        
        if (selected < 0) {
            selectLast();
            return;
        }
        
        boolean isFound = false;
        int tempSelected;
        
        // Searches back only to firstVisible; with no hit the window scrolls up one, or at the top
        // the selection wraps to the bottom. lastVisible follows firstVisible only when the list
        // has at least visibleCount - 1 items.
        for (tempSelected = selected; tempSelected >= firstVisible; --tempSelected) {
            if (((ListItem) items.elementAt(tempSelected)).isSelectable()) {
                isFound = true;
                break;
            }
        }
        
        if (isFound) {
            selected = tempSelected;
            if (selected < firstVisible) {
                --firstVisible;
                if (firstVisible < 0) {
                    selected = 0;
                    firstVisible = 0;
                }
                if (items.size() > visibleCount - 1) {
                    --lastVisible;
                }
            }
        } else if (firstVisible > 0) {
            --firstVisible;
            if (items.size() > visibleCount - 1) {
                --lastVisible;
            }
        } else {
            selectLast();
        }
    }

    public final void handleKey(int keyCode) {
        // Key 2 moves the cursor right and 3 left, clamped to 0..2; key 1 advances it and, on the
        // last letter, closes the screen. Otherwise the key goes to the first selectable item at
        // or after selected, and selected of -1 ignores it.
        if (nameEntry) {
            switch (keyCode) {
                case 2:
                    ++cursor;
                    if (cursor > 2) {
                        cursor = 2;
                    }
                    break;
                case 3:
                    --cursor;
                    if (cursor < 0) {
                        cursor = 0;
                    }
                    break;
                case 1:
                    if (cursor == 2) {
                        host.menu.showPanel(parent, false);
                    } else {
                        ++cursor;
                    }
                    break;
            }
            return;
        }
        
        if (selected == -1) {
            return;
        }
        
        for (int i = selected; i < items.size(); ++i) {
            ListItem item = (ListItem) items.elementAt(i);
            if (item != null && item.isSelectable()) {
                item.handleKey(keyCode);
                return;
            }
        }
    }

    protected final void paint(Graphics g) {
        if (nameEntry) {
            g.setColor(0, 0, 20);
            g.setFont(titleFont);
            g.drawString("Enter Name", textX, 1, Graphics.TOP | Graphics.LEFT);
            
            int yPos = 1 + titleFont.getHeight() + (rowGap << 2);
            g.setFont(itemFont);
            
            // Letters are spaced one 'W' width apart, with a caret under the cursor letter.
            for (int i = 0; i < 3; ++i) {
                g.drawChar((char) nameChars[i], textX + (i * itemFont.charWidth('W') + 1), yPos, Graphics.TOP | Graphics.HCENTER);
                if (i == cursor) {
                    g.drawChar('^', textX + (i * itemFont.charWidth('W') + 1), yPos + itemFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            g.setColor(0, 0, 0);
            int yPos = margin;
            
            if (!title.equals("")) {
                g.setFont(titleFont);
                g.drawString(title, textX, yPos, Graphics.TOP | Graphics.LEFT);
                yPos += titleFont.getBaselinePosition() + 2;
            }
            
            if (firstVisible > 0) {
                host.canvas.drawIcon(g, 2, textX - 3, yPos);
            }
            
            if (height < 100) {
                ++yPos;
            } else {
                yPos += 4;
            }
            
            g.setFont(itemFont);
            
            for (int i = firstVisible; i < lastVisible + 1; ++i) {
                ListItem item = (ListItem) items.elementAt(i);
                g.setColor(0, 0, 0);
                item.paint(g, yPos, itemX);
                
                if (i == selected && item.isSelectable()) {
                    // The cursor image is a sheet six frames wide: the clip shows one frame,
                    // shifted to column blinkFrame % 6 and row blinkFrame / 6, so frame 13 is
                    // column 1, row 2. The counter runs 0..30, advancing once per paint.
                    int imgX = textX - host.canvas.cursorFrameWidth / 2;
                    int imgY = yPos + itemFont.getBaselinePosition() / 2 - host.canvas.cursorFrameHeight / 2;
                    g.setClip(imgX, imgY, host.canvas.cursorFrameWidth, host.canvas.cursorFrameHeight);
                    g.drawImage(host.canvas.cursorFrames, imgX - host.canvas.cursorFrameWidth * (blinkFrame % 6), imgY - host.canvas.cursorFrameHeight * (blinkFrame / 6), Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, width, height);
                    ++blinkFrame;
                    if (blinkFrame > 30) {
                        blinkFrame = 0;
                    }
                }
                
                int lineHeight;
                if (item.isSelectable()) {
                    lineHeight = itemFont.getBaselinePosition();
                } else {
                    if (LayoutMetrics.getLineHeight() < Dimens.iconHeights[5]) {
                        lineHeight = Dimens.iconHeights[5];
                    } else {
                        lineHeight = LayoutMetrics.getLineHeight();
                    }
                }
                
                yPos += lineHeight + rowGap;
            }
            
            // The down marker shows when items remain below lastVisible, pinned to the bottom edge
            // if it would not fit under the last row.
            if (items.size() > lastVisible && lastVisible != items.size() - 1) {
                if (yPos + Dimens.iconHeights[3] > height) {
                    host.canvas.drawIcon(g, 3, textX - 3, height - Dimens.iconHeights[3]);
                } else {
                    host.canvas.drawIcon(g, 3, textX - 3, yPos - 2);
                }
            }
        }
    }

    public final void setParent(ListPanel parent) {
        this.parent = parent;
    }

    public final ListPanel getParent() {
        return parent;
    }

    /**
     * Selected of -1 makes handleKey ignore keys until selectFirst or addItem runs.
     */
    public final void clear() {
        items.setSize(0);
        firstVisible = 0;
        lastVisible = 0;
        selected = -1;
    }

    public final byte[] getNameChars() {
        return nameChars;
    }

    /**
     * Steps the selection from the top to position, sliding the window past lastVisible; position
     * must be a valid index, as no bounds or selectability check is made.
     */
    public final void scrollTo(int position) {
        selectFirst();
        for (int i = selected; i < position; ++i) {
            ++selected;
            if (selected > lastVisible) {
                ++firstVisible;
                ++lastVisible;
            }
        }
    }
}
