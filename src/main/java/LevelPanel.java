/*
 * Keeps levelIndex and puzzleIndex as the current selection and mirrors them into widgets taken
 * from dataBank. The constructor copies a slot template ten times and builds nine connector
 * images. refreshLayout places one slot per puzzle on the board, joined by connectors, and marks
 * the solved ones; refreshPuzzle sets the difficulty icons and title. update runs the pulse timer,
 * switches bit 2 on the arrows' parents at either end and turns clicks into setLevel or
 * refreshPuzzle calls. Code that changes levelIndex must call refreshLayout before refreshPuzzle,
 * as setLevel and nextUnsolved do.
 */
import java.awt.Point;

// The level picker: a pack's puzzles as slots, with the chosen one's title and difficulty
//
public class LevelPanel extends Widget
{
    // Internal data
    
    int levelIndex = 0;
    int puzzleIndex = 0;
    
    // Internal state
    
    Widget[] slots = new Widget[10];
    Widget board;
    Animation titleLabel;
    Animation captionLabel;
    /**
     * One fewer than slots, since connector i joins slot i to slot i+1.
     */
    Widget[] connectors = new Widget[9];
    Widget prevButton;
    Widget nextButton;
    /**
     * Ten icons, widgets 318 to 327, filled up to the puzzle's difficulty.
     */
    Layout[] difficultyIcons = new Layout[10];
    /**
     * Cycles through 0..999 in update; 500 puts fade at its peak.
     */
    int timer = 500;
    /**
     * Pulse amount from 0 to 1, which widens the hover frame in paint.
     */
    float fade = 0F;
    
    // Constructor
    
    public LevelPanel(Bounds bounds)
    {
        super(bounds);
        flags &= ~2;
        board = ResourceLoader.dataBank.getWidget(328);
        titleLabel = (Animation)ResourceLoader.dataBank.getWidget(317);
        captionLabel = (Animation)ResourceLoader.dataBank.getWidget(313);
        prevButton = ResourceLoader.dataBank.getWidget(338);
        nextButton = ResourceLoader.dataBank.getWidget(340);
        Widget template = ResourceLoader.dataBank.getWidget(39);
        for(int i = 0; i < 10; i++) {
            difficultyIcons[i] = (Layout)ResourceLoader.dataBank.getWidget(318 + i);
            slots[i] = template.copy();
            // Centres each slot vertically on the board and parks it at x -256 until refreshLayout
            // places it.
            slots[i].image.y = (board.image.height - slots[i].image.height) >> 1;
            slots[i].image.x = -256;
            slots[i].position.x = -256;
        }
        Bounds sourceBounds = ResourceLoader.dataBank.getBounds(6);
        for(int i = 0; i < 9; i++) {
            // Each connector shows the part of bitmap 1 given by bounds 6, placed at y 28 on the
            // board.
            connectors[i] = new Layout(new Bounds(0, 0, sourceBounds.width, sourceBounds.height), ResourceLoader.dataBank.getBitmap(1), sourceBounds.copy());
            connectors[i].image.y = 28;
        }
    }
    
    // Update function
    
    public void update(int time)
    {
        // Wraps timer by adding 1000 while it is negative, so even a long frame lands in 0..999.
        for(timer -= time; timer < 0; timer += 1000);
        // Triangle wave: timer 750 and 250 both give 0.5, 500 gives 1 and 0 gives 0.
        if(timer > 500)
            fade = (float)(1000 - timer) / 500F;
        else
            fade = (float)timer / 500F;
        // At the first and last level the matching arrow's parent loses bit 2 of its flags; at any
        // other level it gets the bit back.
        if(levelIndex == 0)
            prevButton.parent.flags &= ~2;
        else
            prevButton.parent.flags |= 2;
        if(levelIndex == ResourceLoader.levelCount - 1)
            nextButton.parent.flags &= ~2;
        else
            nextButton.parent.flags |= 2;
        
        // Handle mouse actions
        
        if((Application.mouse.pressed & 1) != 0) {
            // Hit-tests a left-button press in the parent's coordinates. A handled click clears
            // bit 0 of pressed so nothing else acts on it.
            Point clickPoint = Application.mouse.position;
            parent.translate(clickPoint);
            Widget clickedWidget = parent.findClickable(clickPoint);
            // An arrow click is used up even at the first or last level, where it does nothing.
            if(clickedWidget == prevButton.parent || clickedWidget == prevButton) {
                Application.mouse.pressed &= ~1;
                if(levelIndex > 0) {
                    levelIndex--;
                    setLevel(levelIndex);
                    SoundBank.playSound(SoundBank.clickSound);
                }
            } else if(clickedWidget == nextButton.parent || clickedWidget == nextButton) {
                Application.mouse.pressed &= ~1;
                if(levelIndex < ResourceLoader.levelCount - 1) {
                    levelIndex++;
                    setLevel(levelIndex);
                    SoundBank.playSound(SoundBank.clickSound);
                }
            } else {
                for(int slot = 0; slot < 10; slot++) {
                    // A slot is hit through its second child. Picking one keeps levelIndex and
                    // only refreshes the difficulty and title.
                    if(clickedWidget == slots[slot].firstChild.nextSibling) {
                        Application.mouse.pressed &= ~1;
                        puzzleIndex = slot;
                        refreshPuzzle();
                        SoundBank.playSound(SoundBank.clickSound);
                        break;
                    }
                }
            }
        }
        super.update(time);
    }
    
    // Set current level
    
    void setLevel(int index)
    {
        levelIndex = index;
        puzzleIndex = 0;
        refreshLayout();
        refreshPuzzle();
    }
    
    // Draw 2px frame of current selection
    
    static void drawFrame(Renderer painter, int topX, int topY, int width, int height, float fade)
    {
        // ix widens the frame by up to 6 pixels per side, so fade 0.5 gives 3. A 4-pixel outline
        // band starts 2 pixels outside the rectangle, and a 2-pixel highlight runs along its
        // middle.
        int ix = (int)(fade * 6F);
        painter.setColor(Colors.outline);
        painter.fillRect((topX - ix) - 2, (topY - ix) - 2, (width + ix + ix) + 4, 4);
        painter.fillRect((topX + width) + ix - 2, (topY - ix) - 2, 4, (height + ix + ix) + 4);
        painter.fillRect((topX - ix) - 2, ((topY + height) + ix) - 2, (width + ix + ix) + 4, 4);
        painter.fillRect((topX - ix) - 2, (topY - ix) - 2, 4, (height + ix + ix) + 4);
        painter.setColor(Colors.highlight);
        painter.fillRect((topX - ix) - 1, (topY - ix) - 1, width + ix + ix, 2);
        painter.fillRect((topX + width) + ix - 1, (topY - ix) - 1, 2, (height + ix + ix) + 2);
        painter.fillRect((topX - ix) - 1, ((topY + height) + ix) - 1, (width + ix + ix) + 1, 2);
        painter.fillRect((topX - ix) - 1, (topY - ix) - 1, 2, (height + ix + ix) + 2);
    }
    
    // Refresh the layout of current level.
    
    void refreshLayout()
    {
        captionLabel.setText(ResourceLoader.levels[levelIndex].caption);
        // Detaches every slot and connector first, so a pack with fewer puzzles leaves none of the
        // previous pack's extras on the board.
        for(int i = 0; i < 9; i++)
            connectors[i].detach();
        for(int i = 0; i < 10; i++)
            slots[i].detach();
        int cinds = ResourceLoader.levels[levelIndex].puzzleCount;
        // Each connector overlaps its neighbouring slots by 4 pixels per side. Three slots 40 wide
        // with 20-wide connectors take 120 + 2*12 = 144 pixels, so on a 300-pixel board leftX
        // starts at 78 and the first connector at 114.
        int totalWidth = (cinds * slots[0].image.width + (cinds - 1) * (connectors[0].image.width - 8));
        int leftX = board.image.width - totalWidth >> 1;
        for(int ic = 0; ic < cinds; ic++) {
            if(ic != cinds - 1) {
                connectors[ic].image.x = (leftX + slots[ic].image.width) - 4;
                board.addChild(connectors[ic]);
            }
            slots[ic].image.x = leftX;
            leftX += slots[ic].image.width + connectors[0].image.width - 8;
            board.addChild(slots[ic]);
            // Bit ic of solvedMask picks which of the two marks under the slot's first child has
            // bit 0 of its flags set; the other mark has it cleared.
            if((ResourceLoader.levels[levelIndex].solvedMask & 1 << ic) != 0) {
                slots[ic].firstChild.firstChild.flags |= 1;
                slots[ic].firstChild.firstChild.nextSibling.flags &= ~1;
                continue;
            }
            slots[ic].firstChild.firstChild.flags &= ~1;
            slots[ic].firstChild.firstChild.nextSibling.flags |= 1;
        }
        // Runs one update of the whole widget tree with no elapsed time once the rebuild is done.
        Application.root.update(0);
    }
    
    // Update the difficulty icons and the title of current puzzle
    
    void refreshPuzzle()
    {
        Puzzle puzzle = ResourceLoader.levels[levelIndex].puzzles[puzzleIndex];
        for(int i = 0; i < 10; i++) {
            // Difficulty 3 gives bitmap 2 to icons 0 to 2 and bitmap 4 to the other seven; a
            // difficulty of 0 or less leaves all ten on bitmap 4.
            if(puzzle.difficulty - 1 >= i)
                difficultyIcons[i].bitmap = ResourceLoader.dataBank.getBitmap(2);
            else
                difficultyIcons[i].bitmap = ResourceLoader.dataBank.getBitmap(4);
        }
        titleLabel.setText(puzzle.title);
    }
    
    // Select the next puzzle whose bit is not set, wrapping around the levels
    
    void nextUnsolved()
    {
        int curPuzzle = puzzleIndex;
        int curLevel = levelIndex;
        // Steps forward, rolling over to puzzle 0 of the next level and from the last level to the
        // first, and stops on the first puzzle whose solvedMask bit is clear. After a full lap it
        // stops on the starting puzzle, which is checked last, so with everything solved the
        // selection stays put.
        do {
            if(++curPuzzle == ResourceLoader.levels[curLevel].puzzleCount) {
                curPuzzle = 0;
                curLevel++;
                if(curLevel == ResourceLoader.levelCount)
                    curLevel = 0;
            }
        } while((ResourceLoader.levels[curLevel].solvedMask & 1 << curPuzzle) != 0 && (curLevel != levelIndex || curPuzzle != puzzleIndex));
        levelIndex = curLevel;
        puzzleIndex = curPuzzle;
        refreshLayout();
        refreshPuzzle();
    }
    
    // Draw the selection frame and the frame under the cursor
    
    void paint(Renderer painter)
    {
        // The current selection gets a fixed frame, since fade 0 keeps it tight.
        drawFrame(painter, slots[puzzleIndex].position.x, slots[puzzleIndex].position.y, slots[puzzleIndex].image.width, slots[puzzleIndex].image.height, 0F);
        Point cursorPoint = Application.mouse.position;
        parent.translate(cursorPoint);
        Widget hoverWidget = parent.findClickable(cursorPoint);
        // A hovered slot other than the selected one gets the pulsing frame, but only while bit 0
        // of its flags is set.
        for(int i = 0; i < 10; i++) {
            if(hoverWidget == slots[i].firstChild.nextSibling) {
                if(i != puzzleIndex && (slots[i].flags & 1) != 0)
                    drawFrame(painter, slots[i].position.x, slots[i].position.y, slots[i].image.width, slots[i].image.height, fade);
                break;
            }
        }
    }
}
