/*
 * Loads everything the game needs on a background thread and publishes it through static fields.
 * start resets state and progress and launches run. run fetches two bundled GIFs, loads six
 * sounds, downloads the archive, then unpacks sprites, level packs, tile masks and the widget
 * bank. Other threads poll the volatile state and progress through getState and getProgress. state
 * is -1 until run begins, 1 for the images and download, 4 for sounds, 2 while the archive reports
 * stage 2, 3 while unpacking, then 0 on success or -2 on any exception. setFlipped mirrors the
 * tables and tile sheet in place, and parseStatus and buildStatus read and write saved progress as
 * text.
 */
import java.applet.Applet;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

// Load game resources from 'jammer2.csd', using
// a dedicated loader that runs in a separate thread.
//
public class ResourceLoader implements Runnable
{
    private static int progressTotal = 0;
    private static int progressCount = 0;
    /**
     * Loader phase as seen by other threads; run sets every value it takes.
     */
    private static volatile int state = -1;
    /**
     * Fraction from 0 to 1 of the current phase.
     */
    private static volatile float progress = 0.0F;
    static Thread thread = null;
    static int levelCount = 0;
    static LevelPack[] levels = null;
    static ResourceSource dataBank = null;
    static volatile Image logoImage = null;
    static volatile Image jpImage = null;
    static volatile boolean imagesLoaded = false;
    static boolean flag = false;
    static Bitmap tileSheet = null;
    static Bitmap[] carSprites = null;
    static Bitmap[] particleSheets = null;
    static Bitmap digitSheet = null;
    static Bitmap unitSheet = null;
    static Bitmap footerSprite = null;
    static Bitmap[] chargeIcons = null;
    static Bitmap[] scenerySprites = null;
    static Bitmap[] backdropSheets = null;
    static Applet applet;
    
    /**
     * Resets state and imagesLoaded before the thread starts, so a poller does not see the
     * previous run's result. Priority 6 is one above Thread.NORM_PRIORITY. The method returns true
     * on every call.
     */
    static boolean start(Applet applet)
    {
        state = -1;
        imagesLoaded = false;
        ResourceLoader.applet = applet;
        resetProgress(0);
        thread = new Thread(new ResourceLoader());
        thread.setPriority(6);
        thread.setName("loader");
        thread.start();
        return true;
    }
    
    public static int getState()
    {
        return state;
    }
    
    public static float getProgress()
    {
        return progress;
    }
    
    /**
     * Starts a phase of taskCount steps; with 0, advanceProgress keeps progress at 0.
     */
    private static void resetProgress(int taskCount)
    {
        progress = 0.0F;
        progressCount = 0;
        progressTotal = taskCount;
    }
    
    /**
     * After resetProgress(6), three calls give 0.5, and calls past the total are capped at 1.
     */
    private static void advanceProgress()
    {
        ++progressCount;
        float value;
        if (progressTotal > 0) {
            value = (float)progressCount / progressTotal;
            if (value > 1.0F) 
                value = 1.0F;
        }
        else 
            value = 0.0F;
        progress = value;
    }
    
    // Loader thread function.
    //
    //  The function loads the logo images and the sounds first,
    //  then downloads and unpacks the game archive.
    //
    public void run()
    {
        // tileExits is allocated before anything can fail, so it exists even when loading ends
        // with state -2.
        state = 1;
        resetProgress(0);
        Puzzle.tileExits = new byte[384];
        try {
            // Load the logo images bundled with the applet
            
            URL resource = applet.getClass().getResource("res/cslogo.gif");
            logoImage = Toolkit.getDefaultToolkit().getImage(resource);
            // waitForID blocks this thread until the image with that id has loaded or failed.
            MediaTracker tracker = new MediaTracker(applet);
            tracker.addImage(logoImage, 1);
            tracker.waitForID(1);
            
            URL resource1 = applet.getClass().getResource("res/jp.gif");
            jpImage = Toolkit.getDefaultToolkit().getImage(resource1);
            tracker.addImage(jpImage, 2);
            tracker.waitForID(2);
            
            // imagesLoaded is set once both images are done; state 4 then covers the six sound
            // loads, each counted in progress.
            imagesLoaded = true;
            state = 4;
            
            // load the game sounds
            
            resetProgress(6);
            SoundBank.clickSound.load();
            advanceProgress();
            SoundBank.carBadSound.load();
            advanceProgress();
            SoundBank.carGoodSound.load();
            advanceProgress();
            SoundBank.pickupSound.load();
            advanceProgress();
            SoundBank.thudSound.load();
            advanceProgress();
            SoundBank.whooshSound.load();
            advanceProgress();
            
            // download the game archive
            
            state = 1;
            resetProgress(0);
            // The archive is looked up next to the applet's base URL, and a false return from
            // start fails the whole load.
            URL url = new URL(Application.baseUrl.toString() + "jammer2.csd");
            ArchiveLoader loader = new ArchiveLoader();
            if (!loader.start(url, 261027))
                throw new IOException();
            
            // wait until the download is finished (0), or has failed (-1)
            
            int status = loader.getState();
            // Polls the archive loader until it reports 0, calling sleep(0) between checks. Status
            // 1 and 2 copy its progress and become state 1 and 2; -1 or an interrupt ends the load
            // with state -2.
            for (;;) {
                if (status == 0)
                    break;
                try {
                    boolean counted = false;
                    Thread.sleep(0L);
                    status = loader.getState();
                    if (status == -1)
                        throw new IOException();
                    else if (status == 1) {
                        state = 1;
                        progress = loader.getProgress();
                    }
                    else if (status == 2) {
                        if (!counted) {
                            counted = true;
                            advanceProgress();
                        }
                        state = 2;
                        progress = loader.getProgress();
                    }
                } catch(InterruptedException e) {
                    throw new IOException();
                }
            }
            
            // Holds a full bar for 100 ms before the unpack phase starts.
            progress = 1.0F;
            Thread.sleep(100L);
            state = 3;
            // The unpack phase counts against 19. Its fourteen advanceProgress calls reach 14/19,
            // and progress is set to 1 at the end.
            resetProgress(19);
            
            // load single sprites
            
            if (null == (tileSheet = loader.loadBitmap(261, 1, applet)))
                throw new IOException();
            advanceProgress();
            if (null == (digitSheet = loader.loadBitmap(263, 1, applet)))
                throw new IOException();
            advanceProgress();
            if (null == (footerSprite = loader.loadBitmap(267, 1, applet)))
                throw new IOException();
            advanceProgress();
            
            // load scenery sprites
            
            scenerySprites = new Bitmap[7];
            if (null == (scenerySprites[0] = loader.loadBitmap(300, 1, applet)))
                throw new IOException();
            advanceProgress();
            if (null == (scenerySprites[1] = loader.loadBitmap(301, 1, applet)))
                throw new IOException();
            advanceProgress();
            if (null == (scenerySprites[2] = loader.loadBitmap(302, 1, applet)))
                throw new IOException();
            advanceProgress();
            if (null == (scenerySprites[3] = loader.loadBitmap(303, 1, applet)))
                throw new IOException();
            advanceProgress();
            if (null == (scenerySprites[4] = loader.loadBitmap(304, 1, applet)))
                throw new IOException();
            advanceProgress();
            if (null == (scenerySprites[5] = loader.loadBitmap(305, 1, applet)))
                throw new IOException();
            advanceProgress();
            if (null == (scenerySprites[6] = loader.loadBitmap(306, 1, applet)))
                throw new IOException();
            advanceProgress();
            
            // read the list of levels
            
            int offset1 = loader.getEntryOffset(280);
            int size1 = loader.getEntrySize(280);
            if (offset1 < 0 || size1 < 0)
                throw new IOException();
            DataReader reader = DataReader.wrap(loader.getData(), offset1, size1);
            levelCount = reader.readCount();
            levels = new LevelPack[levelCount];
            // Each level record is a length followed by that many bytes. LevelPack.read sees only
            // that slice, and skip moves past it whatever the parse consumed.
            for (int i = 0; i < levelCount; i++) {
                int entryPos = reader.readLength();
                DataReader entry = DataReader.wrap(reader.buffer, reader.position, entryPos);
                if (null == (levels[i] = LevelPack.read(entry)))
                    throw new IOException();
                reader.skip(entryPos);
            }
            advanceProgress();
            
            // load the tile masks
            
            int dictOffset = loader.getEntryOffset(284);
            int dictSize = loader.getEntrySize(284);
            if (dictOffset < 0 || dictSize < 0)
                throw new IOException();
            // The stream covers only the entry's bytes within the archive data.
            ByteArrayInputStream stream = new ByteArrayInputStream(loader.getData(), dictOffset, dictSize);
            // Reads at most 384 bytes, the size of Puzzle.tileExits. The loop ends when the entry
            // runs out (-1) or nothing remains (0). A shorter entry leaves the tail bytes as they
            // were.
            int remaining = Puzzle.tileExits.length;
            int filled = 0;
            int read = stream.read(Puzzle.tileExits, 0, remaining);
            while (read > 0) {
                remaining -= read;
                filled += read;
                read = stream.read(Puzzle.tileExits, filled, remaining);
            }
            stream.close();
            advanceProgress();
            
            // load puzzle visual resources
            
            int offset3 = loader.getEntryOffset(290);
            int size3 = loader.getEntrySize(290);
            if (offset3 < 0 || size3 < 0)
                throw new IOException();
            DataReader sourceReader = DataReader.wrap(loader.getData(), offset3, size3);
            // dataBank must be loaded before the arrays below, since all of them are filled from
            // it.
            dataBank = new ResourceSource();
            if (!dataBank.load(sourceReader, applet))
                throw new IOException();
            advanceProgress();
            
            // store particle sheets
            
            particleSheets = new Bitmap[8];
            particleSheets[0] = dataBank.getBitmap(16);
            particleSheets[1] = dataBank.getBitmap(17);
            particleSheets[2] = dataBank.getBitmap(18);
            particleSheets[3] = dataBank.getBitmap(15);
            particleSheets[4] = dataBank.getBitmap(19);
            particleSheets[5] = dataBank.getBitmap(20);
            particleSheets[6] = dataBank.getBitmap(21);
            particleSheets[7] = dataBank.getBitmap(22);
            
            // store car sprites
            
            carSprites = new Bitmap[8];
            carSprites[0] = dataBank.getBitmap(8);
            carSprites[1] = dataBank.getBitmap(9);
            carSprites[2] = dataBank.getBitmap(10);
            carSprites[3] = dataBank.getBitmap(7);
            carSprites[4] = dataBank.getBitmap(11);
            carSprites[5] = dataBank.getBitmap(12);
            carSprites[6] = dataBank.getBitmap(13);
            carSprites[7] = dataBank.getBitmap(14);
            
            // store charge icons
            
            chargeIcons = new Bitmap[8];
            chargeIcons[0] = dataBank.getBitmap(31);
            chargeIcons[1] = dataBank.getBitmap(25);
            chargeIcons[2] = dataBank.getBitmap(26);
            chargeIcons[3] = dataBank.getBitmap(30);
            chargeIcons[4] = dataBank.getBitmap(27);
            chargeIcons[5] = dataBank.getBitmap(28);
            chargeIcons[6] = dataBank.getBitmap(29);
            chargeIcons[7] = dataBank.getBitmap(24);
            
            // store backdrop sprite sheets
            
            backdropSheets = new Bitmap[2];
            backdropSheets[0] = dataBank.getBitmap(32);
            backdropSheets[1] = dataBank.getBitmap(33);
            
            // combine the unit sheet with archive entry 265
            
            unitSheet = dataBank.getBitmap(23);
            Bitmap shade = loader.loadBitmap(265, 1, applet);
            advanceProgress();
            unitSheet.combine(shade);
            // With all bitmaps in place, Bitmap.finishLoading runs once, the full bar is shown and
            // System.gc requests a collection before the final pause.
            Bitmap.finishLoading();
            progress = 1.0F;
            System.gc();
            Thread.sleep(100L);
        } 
        catch(IOException e) {
            state = -2;
            thread = null;
            return;
        }
        catch(InterruptedException e) {
            state = -2;
            thread = null;
            return;
        }
        catch(NullPointerException e) {
            state = -2;
            thread = null;
            return;
        }
        catch(Exception e) {
            state = -2;
            thread = null;
            return;
        }
        state = 0;
        thread = null;
    }
    
    // Swap the bit pairs 0x02/0x80, 0x08/0x20 and 0x04/0x40 of a tile mask byte.
    //
    static byte mirrorBits(byte nibble)
    {
        if ((nibble & 0x82) == 2) {
            nibble = (byte)((byte)(nibble & ~2) | 0x80);
        } else if((nibble & 0x82) == 0x80) {
            nibble = (byte)((byte)(nibble & ~0x80) | 2);
        }
        if((nibble & 0x28) == 8) {
            nibble = (byte)((byte)(nibble & ~8) | 0x20);
        } else if((nibble & 0x28) == 0x20) {
            nibble = (byte)((byte)(nibble & ~0x20) | 8);
        }
        if((nibble & 0x44) == 4) {
            nibble = (byte)((byte)(nibble & ~4) | 0x40);
        } else if((nibble & 0x44) == 0x40) {
            nibble = (byte)((byte)(nibble & ~0x40) | 4);
        }
        return nibble;
    }
    
    // Mirror game tables and sprites horizontally.
    //
    static void setFlipped(boolean enable)
    {
        // Pass the new state on to every level.
        
        if(enable) {
            // Returns when Puzzle.isFlipped() already matches enable. Both mirrorings are their own
            // inverse, so running them twice would undo them.
            if(Puzzle.isFlipped())
                return;
        } else if(!Puzzle.isFlipped())
            return;
        // Level packs flip first, while Puzzle.flipped still holds the old value.
        for(int level = 0; level < levelCount; level++) 
            levels[level].setFlipped(enable);
        
        // Mirror tile masks.
        
        for(int piece = 0; piece < 21; piece++) {
            // Each piece owns 16 bytes in groups of four, and within a group entry 0 swaps with 3
            // and 1 with 2, each passed through mirrorBits. Twenty-one pieces cover bytes 0 to
            // 335, and the rest of the 384 stay unchanged.
            for(int col = 0; col < 4; col++) {
                for(int row = 0; row < 2; row++) {
                    byte lnibble = Puzzle.tileExits[piece * 16 + col * 4 + row];
                    byte rnibble = Puzzle.tileExits[piece * 16 + col * 4 + (3 - row)];
                    
                    Puzzle.tileExits[piece * 16 + col * 4 + row] = mirrorBits(rnibble);
                    Puzzle.tileExits[piece * 16 + col * 4 + (3 - row)] = mirrorBits(lnibble);
                }
            }
        }
        
        // Mirror the 20 sprites of 50x38 pixels, 4 per row.
        
        int count = 0;
        // Walks the sheet row by row, four tiles per row, and stops after the twentieth tile at
        // the end of the fifth row.
        for(int y = 0; y < 8; y++) {
            int startY = y * Puzzle.TILE_SIZE_Y;
            for(int x = 0; x < 4; x++) {
                int startX = x * Puzzle.TILE_SIZE_X;
                
                // Swaps pixel col with pixel 49-col on each of the 38 lines; 25 swaps cover the
                // 50-pixel width.
                for(int line = 0; line < 38; line++) {
                    for(int col = 0; col < 25; col++) {
                        int pixel1 = tileSheet.getPixel(startX + col, startY + line);
                        int pixel2 = tileSheet.getPixel((startX + 50) - 1 - col, startY + line);
                        
                        tileSheet.setPixel(startX + col, startY + line, pixel2);
                        tileSheet.setPixel((startX + 50) - 1 - col, startY + line, pixel1);
                    }
                }
                if(++count >= 20)
                    break;
            }
            if(count >= 20)
                break;
        }
        
        // Set last so that isFlipped-based checks see the old state until every table and sprite is
        // mirrored.
        Puzzle.flipped = enable;
    }
    
    // Parse a '|' separated list of hex values: the value with the
    // 0xf1a5 prefix is returned, every other one marks a puzzle by id.
    //
    static int parseStatus(String status)
    {
        // "f1a50009|1a|" returns 0xf1a50009 and marks every puzzle with id 0x1a. Characters other
        // than hex digits and '|' are skipped, and digits after the last '|' are dropped. A value
        // counts as the flag word whenever all of 0xf1a50000's bits are set in it.
        int value1 = 0;
        if(status == null)
            return value1;
        int strLen = status.length();
        int value2 = 0;
        for(int i = 0; i < strLen; i++) {
            char updateDone = status.charAt(i);
            if(updateDone == '|') {
                // Ids are matched in every pack, and the break only ends the search within one
                // pack, so a repeated id marks all of its matches.
                if((value2 & 0xf1a50000) != 0xf1a50000) {
                    for(int level = 0; level < levelCount; level++) {
                        LevelPack pack = levels[level];
                        for(int puzzle = 0; puzzle < pack.puzzleCount; puzzle++) {
                            if(value2 != pack.puzzles[puzzle].id)
                                continue;
                            pack.solvedMask |= 1 << puzzle;
                            break;
                        }
                    }
                } else {
                    // With several flag words, the last one wins.
                    value1 = value2;
                }
                value2 = 0;
            } else if(updateDone >= '0' && updateDone <= '9') {
                // Each hex digit shifts in 4 bits, so past eight digits the oldest ones fall off
                // the top of the int.
                value2 = (value2 << 4) + (updateDone - 48);
            } else if(updateDone >= 'a' && updateDone <= 'f') {
                value2 = (value2 << 4) + ((updateDone - 97) + 10);
            } else if(updateDone >= 'A' && updateDone <= 'F') {
                value2 = (value2 << 4) + ((updateDone - 65) + 10);
            }
        }
        return value1;
    }
    
    static String buildStatus()
    {
        String result = "";
        // Output has the form parseStatus reads: the flag word first, then one lowercase hex id
        // per solved puzzle, each followed by '|'. With the board flipped, sound on and music on,
        // this gives "f1a50009|".
        int statusFlag = 0xf1a50000;
        // Bit 1 marks flipped, 8 marks sound on and 4 marks music off, so bit 4 reads inverted
        // relative to the other two.
        if(Puzzle.isFlipped())
            statusFlag |= 1;
        if(SoundBank.isSoundEnabled())
            statusFlag |= 8;
        if(!GameScreen.musicOn)
            statusFlag |= 4;
        String statusText = result + Integer.toHexString(statusFlag) + "|";
        // Ids follow pack order, then puzzle order within a pack, written with no leading zeros.
        for(int level = 0; level < levelCount; level++) {
            LevelPack pack = levels[level];
            for(int puzzle = 0; puzzle < pack.puzzleCount; puzzle++) {
                if((pack.solvedMask & 1 << puzzle) != 0) {
                    Puzzle puzDef = pack.puzzles[puzzle];
                    statusText += Integer.toHexString(puzDef.id) + "|";
                }
            }
        }
        return statusText;
    }
}
