/*
 * Runs a MIDlet's fixed-delay game loop and loads the game's resources into static tables that the
 * rest of the game shares. The constructor reads application properties into static flags. Once
 * canvas is set, startThread starts run, which each frame advances the timer, lets a subclass
 * handle the frame's key through OnKeyChange, clears the key, runs OnCurrentStage and repaints.
 * Images are built at runtime from packed files: a palette and length-prefixed pixel blocks are
 * wrapped into PNG bytes with a hand-built palette chunk, a stored zlib block, Adler-32 and
 * CRC-32, then decoded by Image.createImage. Sprite, tile-map, font, text and MIDI sound loaders
 * fill the other static arrays, several of which createArr and createSpriteArr must size first.
 */
package com.torretia.framework;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;

/**
 * Implements Runnable so that startThread can run the frame loop on its own thread. Subclasses add
 * behaviour by overriding OnKeyChange, OnCurrentStage and OnStateChange, which do nothing here.
 */
public class GameModel implements Runnable {

    /**
     * A property changes its static field only when it is present, so an absent property keeps the
     * field's current value. A present property sets its flag true only for the exact text "ON";
     * any other text, such as "on", sets it false.
     */
    private void readAppProperties() {
        if (this.midlet.getAppProperty("Enable-Cheat") != null) {
            cheatEnabled = this.midlet.getAppProperty("Enable-Cheat").equals("ON");
        }
        System.out.println("Enable-Cheat = " + cheatEnabled);

        if (this.midlet.getAppProperty("Network-Support") != null) {
            networkEnabled = this.midlet.getAppProperty("Network-Support").equals("ON");
        }
        System.out.println("Network-Support = " + networkEnabled);

        if (this.midlet.getAppProperty("Force-Language") != null) {
            // Either branch stores the property's own text, so "OFF" and any language code are
            // kept as written.
            forceLanguage = this.midlet.getAppProperty("Force-Language").equals("OFF") ? "OFF" : this.midlet.getAppProperty("Force-Language");
        } else {
            // Only this property has a fallback: without it the language is "EN".
            forceLanguage = "EN";
        }
        System.out.println("Force-Language = " + forceLanguage);

        if (this.midlet.getAppProperty("Default-Sound") != null) {
            defaultSound = this.midlet.getAppProperty("Default-Sound").equals("ON");
        }
        System.out.println("Default-Sound = " + defaultSound);

        if (this.midlet.getAppProperty("Sound-Support") != null) {
            soundSupported = this.midlet.getAppProperty("Sound-Support").equals("ON");
        }
        System.out.println("Sound-Support = " + soundSupported);

        if (this.midlet.getAppProperty("Vibrate-Support") != null) {
            vibrateSupported = this.midlet.getAppProperty("Vibrate-Support").equals("ON");
        }
        System.out.println("Vibrate-Support = " + vibrateSupported);

    }
    public static String appVersion;
    public MIDlet midlet;
    public GameView canvas;
    public Thread thread;
    public static boolean networkEnabled;
    public static boolean cheatEnabled;
    /**
     * Length of one frame in milliseconds. run waits until this much time has passed, and
     * updateTimer adds it to the clock each frame.
     */
    public static long delay;
    public static String forceLanguage;
    public static boolean defaultSound;
    public static boolean soundSupported;
    public static boolean vibrateSupported;
    /**
     * Cleared by other code to end the loop in run, after which the MIDlet is destroyed.
     */
    public static boolean running;
    public static boolean stageClear;
    /**
     * When this is true and no state is saved, run parks the game in stage -2. A later switchState
     * back to prevState restores it.
     */
    public static boolean stateChange;
    /**
     * Key code for the current frame. It is reset to 0 right after OnKeyChange, so only that hook
     * and what it calls, such as cycleIndex, see it.
     */
    public static int pressedKey = 0;
    /**
     * Current state id, as passed to switchState; -2 marks the parked state that run sets.
     */
    public static int stage = 0;
    /**
     * -1 means no state is saved.
     */
    public static int prevState = -1;
    public static int nextState = 0;
    /**
     * Checked by playSound: when false, the current sound is stopped but no new player is created.
     */
    public static boolean soundEnabled = true;
    public static boolean effectsEnabled = true;
    public static Image[] fonts;
    public static int selected = 0;
    public static int imgCount;
    public static short[][] mapList;
    public static Image[] images;
    public static int strCount;
    public static String[] textStrings;
    public static VolumeControl volCtrl;
    public static Player player;
    /**
     * Resource paths indexed by the position argument of playSound.
     */
    public static String[] soundPath;
    /**
     * An instance flag, so time is counted only by the GameModel whose run loop calls updateTimer.
     */
    private boolean runTimer = false;
    /**
     * Total milliseconds counted while the timer runs; min, sec and mils hold the split used for
     * display.
     */
    private static long millis = 0;
    public static int min = 0;
    public static int sec = 0;
    public static int mils = 0;
    public static int fontHeight = 0;
    public static int fontCharWidth = 0;
    public static int spriteCount = 0;
    // Rows counted by the last drawWrappedText, the run's sub-screen, and the gap between glyphs
    public static int textLineCount = 0;
    public static int screenId = 0;
    public static int fontCharGap = 0;
    // 1 once GameSession.loadAll has finished
    public static int loadState = 0;
    // Set by a key press and cleared with pressedKey after the frame's handler
    public static boolean newKeyPress = false;

    /**
     * Needs the running MIDlet because the application properties and the Display come from it.
     * canvas must still be set before startThread.
     */
    public GameModel(MIDlet midlet) {
        this.midlet = midlet;
        appVersion = midlet.getAppProperty("MIDlet-Version");
        readAppProperties();
    }

    public final void createArr() {
        // imgCount, strCount and spriteCount must be set before this, and reallocation discards
        // anything loaded earlier.
        images = new Image[imgCount];
        textStrings = new String[strCount];
        createSpriteArr();
    }

    /**
     * Allocates the four sprite tables as parallel arrays indexed by sprite id. Each entry stays
     * null until readSpriteData or loadSprite fills it, and an id at or above spriteCount cannot
     * be loaded.
     */
    public static void createSpriteArr() {
        spriteImages = new Image[spriteCount][];
        spriteActions = new byte[spriteCount][][];
        spriteFrameData = new short[spriteCount][][];
        spriteTiles = new int[spriteCount][];
    }

    /**
     * Leaves midlet and canvas null and reads no properties; run needs both references set before
     * it is started.
     */
    public GameModel() {
    }

    /**
     * Each call starts another thread running run, and any two such threads would share the same
     * static state.
     */
    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        running = true;
        stateChange = false;

        Display.getDisplay(this.midlet).setCurrent(this.canvas);
        while (running) {
            // Parks the game once per change: the current stage is saved and replaced by -2.
            // Because prevState is then no longer -1, this does not fire again until switchState
            // restores the stage. For example, stage 4 becomes prevState 4 and stage -2.
            if (stateChange && prevState == -1) {
                prevState = stage;
                stage = -2;
            }

            // The deadline is taken before the frame's work, so updating and drawing count toward
            // delay. A frame slower than delay starts the next frame with no wait.
            long frameEnd = System.currentTimeMillis() + delay;

            updateTimer();
            runStage();

            canvas.refreshScreen();
            // Busy-waits with yields instead of sleeping, which keeps the frame rate tied to
            // delay.
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        // Reached only after running turns false; it ends the application from this thread.
        this.midlet.notifyDestroyed();
    }

    /**
     * The key hook runs before the stage hook, and pressedKey is cleared between them, so
     * OnCurrentStage always sees 0.
     */
    public final void runStage() {
        current();
        stage();
    }

    private void current() {
        OnKeyChange();
        pressedKey = 0;
        newKeyPress = false;
    }

    /**
     * Hook for subclasses. It is the only point in a frame where pressedKey and newKeyPress still
     * hold that frame's input.
     */
    public void OnKeyChange() {
    }

    private void stage() {
        OnCurrentStage();
    }

    /**
     * Hook for subclasses, run once per frame after input handling.
     */
    public void OnCurrentStage() {
    }

    /**
     * Moves to state, or returns from the parked -2 state. Returning means state equals the saved
     * prevState while stateChange is set: stage is restored and prevState cleared, and
     * OnStateChange is not called. Otherwise the hook runs first, so it can still read the old
     * stage. For example, with stage 3, switchState(5) calls OnStateChange(5), then prevState is 3
     * and stage is 5.
     */
    public final void switchState(int state) {
        if (state == prevState && stateChange) {
            stage = prevState;
            prevState = -1;
            return;
        }
        OnStateChange(state);
        prevState = stage;
        stage = state;
    }

    public void OnStateChange(int state) {
    }

    /**
     * Stores into images, so createArr must have sized that array and img must be below imgCount.
     * "menu" loads "/menu.png". Any failure, including a bad index, is printed and gives false.
     */
    public static boolean loadImage(int img, String path) {
        try {
            images[img] = Image.createImage("/" + path + ".png");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when there is no player or it stopped, and false only when stop or deallocate
     * throws. The player object is kept so that playSound can close it.
     */
    public static boolean stopSound() {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
            } catch (MediaException ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces any playing sound with soundPath[position], played as MIDI at full volume. repeat
     * goes to setLoopCount, where -1 loops without end and 0 is rejected by the API. curSound is
     * updated even when sound is off.
     */
    public final void playSound(int repeat, byte position) {
        curSound = position;
        stopSound();

        System.out.println("PLAY!");
        if (soundEnabled) {
            String path = soundPath[position];
            // The old player is closed only when sound is enabled, after stopSound has already
            // stopped it.
            if (player != null) {
                player.close();
            }

            try {
                player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
                volCtrl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                if (volCtrl != null) {
                    volCtrl.setLevel(100);
                }
            } catch (Exception e) {
                // A missing resource or an unsupported format leaves player null, so later
                // stopSound calls do nothing.
                player = null;
                return;
            }

            // realize, prefetch and start each ignore their own failure, so a sound that fails at
            // any of these steps stays silent and no error reaches the caller.
            try {
                player.realize();
            } catch (MediaException e) {
            }

            try {
                player.prefetch();
            } catch (MediaException e) {
            }

            player.setLoopCount(repeat);
            try {
                player.start();
            } catch (MediaException e) {
            }
        }
    }

    // Loads "/<path>/0.png", "/<path>/1.png", ... until a file is missing
    public final Image[] loadNamedImages(String path) {
        Image[] zImg = null;
        InputStream input = null;
        // The probe starts at -1 and pre-increments, so when it ends i equals the number of
        // consecutive files counted from 0. With 0.png to 2.png present, i is 3.
        int i = -1;
        try {
            do {
                i++;
                input = getClass().getResourceAsStream("/" + path + "/" + i + ".png");
                if (input != null) {
                    // Each probe stream is closed at once, because this loop only checks that the
                    // file exists.
                    input.close();
                }
            } while (input != null);
        } catch (IOException e) {

            e.printStackTrace();
        }

        // An empty folder gives a zero-length array, not null.
        zImg = new Image[i];
        try {
            // An IOException stops the loop and leaves the lower indices null.
            for (int j = i - 1; j >= 0; j--) {
                zImg[j] = Image.createImage("/" + path + "/" + j + ".png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return zImg;
    }

    /**
     * Returns each raw pixel block without building images, skipping the palette of count * 3
     * bytes. The layout matches loadImages: a short palette count, 3 bytes per entry, a short
     * block count, then each block as an int length followed by its bytes. A read error returns
     * null, or a partly filled array if the block array was already allocated.
     */
    public final byte[][] loadByteBlocks(String path) {
        if (path == null) {
            return null;
        }
        byte[][] imgData = null;
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            int palLen = stream.readShort() * 3;
            stream.skipBytes(palLen);
            short l = stream.readShort();
            imgData = new byte[l][];
            for (int i = 0; i < l; i++) {
                imgData[i] = new byte[stream.readInt()];
                stream.readFully(imgData[i]);
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imgData;
    }

    /**
     * Copied unchanged into every image that createImage builds, between the palette chunk and the
     * pixel chunk.
     */
    public final byte[] PNGTransHeader = new byte[]{0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
    /**
     * Start of every built image. createImage overwrites its bytes 16 to 23 with the image size
     * and computes a checksum over bytes 12 to 28.
     */
    public byte[] PNGHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    /**
     * Appended unchanged as the last bytes of every built image.
     */
    public byte[] PNGEnd = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * Built by calcCRC on the first crc32 call and reused after that.
     */
    private long crcTable[] = null;

    /**
     * Reads a short entry count, then 3 bytes per entry; a count of 0 gives an empty palette.
     */
    public static byte[][] readPalette(DataInputStream stream) throws IOException {
        short l = stream.readShort();

        byte[][] arrPal = new byte[l][3];
        for (int i = 0; i < l; i++) {
            for (int j = 0; j < 3; j++) {
                arrPal[i][j] = stream.readByte();
            }
        }
        return arrPal;
    }

    /**
     * Returns null for a null path, and also when a read error occurs after the stream is opened.
     */
    public final byte[][] loadPalette(String path) {
        if (path == null) {
            return null;
        }
        byte[][] pal = null;
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            pal = readPalette(stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pal;
    }

    /**
     * Reads only each file's header to get its image count: the short palette count, then 3
     * skipped bytes per entry, then the short image count. An IOException stops the loop and
     * leaves the remaining counts at 0.
     */
    private int[] getStackCounters(String[] x) {
        int y[] = null;
        DataInputStream stream = null;
        int l = 0;
        int i = 0;
        y = new int[x.length];
        try {
            for (i = 0; i < x.length; i++) {
                stream = new DataInputStream(getClass().getResourceAsStream(x[i]));
                l = stream.readShort();
                stream.skipBytes(l * 3);
                y[i] = stream.readShort();
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return y;
    }

    /**
     * Decodes one packed file into images. The file's own palette is used unless palList is given:
     * with forceColor, palList replaces it outright; otherwise palList is read as from-to colour
     * pairs. One palette chunk is built and shared by every block, so all images of a file use the
     * same colours. A read error returns null or a partly filled array.
     */
    public final Image[] loadImages(String path, byte[][] palList, byte[] trans, int[] pickIdx, boolean rmImg, boolean forceColor) {
        Image[] zImg = null;
        DataInputStream stream = null;
        short l = 0;

        try {
            stream = new DataInputStream(getClass().getResourceAsStream(path));
            byte[][] arrPal = readPalette(stream);

            if (palList != null) {

                if (forceColor) {
                    arrPal = palList;
                } else {
                    // applyPaletteList changes arrPal in place, and arrPal is only the copy read
                    // from this file.
                    arrPal = applyPaletteList(arrPal, palList);
                }
            }

            l = stream.readShort();
            zImg = new Image[l];

            byte imgHex[];
            byte setPalB[] = createPalette(arrPal);

            for (int i = 0; i < l; i++) {
                imgHex = new byte[stream.readInt()];
                stream.readFully(imgHex);
                zImg[i] = createImage(imgHex, setPalB);
            }
            stream.close();
            stream = null;
        } catch (IOException exc) {
            exc.printStackTrace();
        }

        return zImg;
    }

    /**
     * Wraps pickIdx in a one-element array for the full overload.
     */
    public final Image[] loadImages(String path, byte[][] palList, byte[] trans, int pickIdx, boolean rmImg, int imgCounter, boolean forceColor) {
        return loadImages(path, palList, trans, new int[]{pickIdx}, rmImg, forceColor);
    }

    public final Image[] loadImages(String[] path, byte[][] palList, byte[] trans, int pickIdx, boolean rmImg, int imgCounter) {
        return loadImages(path, palList, trans, pickIdx, rmImg, imgCounter, false);
    }

    /**
     * Concatenates the images of each file in path order. For two files holding 3 and 2 images,
     * the result has 5, with the second file's images at indices 3 and 4. The same palette options
     * apply to every file.
     */
    public final Image[] loadImages(String[] path, byte[][] palList, byte[] trans, int pickIdx, boolean rmImg, int imgCounter, boolean forceColor) {
        if (path == null) {
            return null;
        }
        Image[] loadedImg[] = new Image[path.length][];
        // Header counts read without decoding any images; they are summed into imgN.
        int[] stackVal = getStackCounters(path);
        int totLen = 0;
        int imgN = imgCounter;

        for (int i = 0; i < path.length; i++) {
            loadedImg[i] = loadImages(path[i], palList, trans, pickIdx, rmImg, imgN, forceColor);
            totLen += loadedImg[i].length;
            imgN += stackVal[i];
        }

        Image[] img = new Image[totLen];
        int myID = 0;
        for (int i = 0; i < loadedImg.length; i++) {
            for (int u = 0; u < loadedImg[i].length; u++) {
                img[myID] = loadedImg[i][u];
                myID++;
            }
        }

        return img;
    }

    public final Image[] loadImages(String[] path, byte[][] palList, byte[] trans, int pickIdx, boolean rmImg) {
        return loadImages(path, palList, trans, pickIdx, rmImg, 0);
    }

    public final Image[] loadImages(String[] path, byte[][] palList, byte[] trans, int pickIdx, boolean rmImg, boolean forceColor) {
        return loadImages(path, palList, trans, pickIdx, rmImg, 0, forceColor);
    }

    /**
     * Loads a single file with its own palette.
     */
    public final Image[] loadImages(String path) {
        return loadImages(new String[]{path}, null, null, -1, false);
    }

    /**
     * Builds one image from a raw block (an 8-byte size, then pixel rows) and a palette given as
     * RGB triples.
     */
    public final Image createPalettedImage(byte[] data, byte[][] palList) {
        return createImage(data, createPalette(palList));
    }

    // Builds a PNG PLTE chunk (length, type, RGB entries, CRC)
    private byte[] createPalette(byte[][] arrPal) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The chunk length is three bytes per entry. 16 entries give 48, and the whole chunk
            // then takes 4 + 4 + 48 + 4 = 60 bytes.
            int pLen = arrPal.length;
            out.write(toByteArray(pLen * 3));

            // The CRC starts after the length field and covers the type code and the entries, as
            // the PNG format requires.
            int crcPos = out.size();

            out.write(toByteArray(1347179589));

            for (int i = 0; i < pLen; i++) {
                for (int u = 0; u < 3; u++) {
                    out.write(arrPal[i][u]);
                }
            }

            long crc32Val = crc32(out.toByteArray(), crcPos, out.size() - crcPos);
            out.write(toByteArray(crc32Val));

            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Wraps raw indexed pixel rows into a PNG with an uncompressed (stored) zlib block
    private Image createImage(byte[] data, byte[] palette) {
        int wid = 0;
        int hei = 0;
        Image image = null;

        byte pngBytes[] = null;

        try {
            ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
            byte pngData[] = null;

            // The first 8 bytes of data are width then height, big-endian. They are patched into
            // the shared PNGHeader at offsets 16 and 20, so the header always holds the size of the
            // last image built, and its CRC must be computed after this loop.
            for (int i = 0; i < 4; i++) {
                wid += (data[i] & 255) << 8 * (3 - i);
                hei += (data[i + 4] & 255) << 8 * (3 - i);
                PNGHeader[16 + i] = data[i];
                PNGHeader[20 + i] = data[4 + i];
            }

            // Each row holds one filter byte followed by one index byte per pixel, so a 10x4 image
            // needs 4 * 11 = 44 bytes. The bytes after the 8-byte size prefix must be exactly this
            // long, because the Adler-32 loop reads imgBytesLen bytes.
            int imgBytesLen = hei * (wid + 1);

            pngOut.write(PNGHeader);
            // CRC of the header's last 17 bytes, offsets 12 to 28, taken after the size bytes have
            // been patched in.
            pngOut.write(toByteArray(crc32(pngOut.toByteArray(), 12, 17)));
            pngOut.write(palette);
            pngOut.write(PNGTransHeader);
            // Pixel chunk length: the pixel bytes plus 2 zlib header bytes, 1 block flag byte, 4
            // length bytes and 4 Adler-32 bytes. For the 10x4 example this is 44 + 11 = 55.
            pngOut.write(toByteArray(imgBytesLen + 2 + 9));

            // The pixel chunk's CRC starts here, at its four-byte type code, so the length field
            // before it is not included.
            int crcPos = pngOut.size();
            pngOut.write(toByteArray(1229209940));

            int zlibHeader[] = {120, 218};
            // A stored block's length is 16 bits, low byte first, followed by its ones'
            // complement. Only the low 16 bits of imgBytesLen are written, so the pixel data must
            // fit in 65535 bytes.
            int lenCheck[] = {imgBytesLen & 0xff, (imgBytesLen >>> 8) & 0xff};
            int nlenCheck[] = {~lenCheck[0] & 0xff, ~lenCheck[1] & 0xff};
            pngOut.write(zlibHeader[0]);
            pngOut.write(zlibHeader[1]);
            // Marks this block as the only and final one, stored without compression.
            pngOut.write(0x01);

            pngOut.write(lenCheck[0]);
            pngOut.write(lenCheck[1]);
            pngOut.write(nlenCheck[0]);
            pngOut.write(nlenCheck[1]);

            int pixelPos = pngOut.size();

            // Copies every byte after the size prefix; the chunk length written above assumes this
            // is exactly imgBytesLen.
            pngOut.write(data, 8, data.length - 8);

            // Adler-32 over the uncompressed pixel data
            int b = 0;
            int a = 1;
            pngData = pngOut.toByteArray();
            // Both sums are reduced by the Adler-32 modulus at each step, so neither grows past it
            // between bytes.
            for (int i = 0; i < imgBytesLen; i++) {
                a += (pngData[pixelPos + i] & 0xff);
                b += a;
                a %= 65521;
                b %= 65521;
            }

            // b forms the high 16 bits and a the low 16; the value is written big-endian, as zlib
            // expects.
            int adler32Val = (b << 16) | a;
            pngOut.write(toByteArray(adler32Val));

            pngBytes = pngOut.toByteArray();
            int crcEnd = pngBytes.length - crcPos;
            // The CRC covers everything from the type code to the end of the Adler-32 value, so it
            // can only be computed after that value is written.
            pngOut.write(toByteArray(crc32(pngBytes, crcPos, crcEnd)));

            pngOut.write(PNGEnd);

            pngBytes = pngOut.toByteArray();

            // A decoding failure is caught below, and the method then returns null.
            image = Image.createImage(pngBytes, 0, pngBytes.length);
            pngOut.close();
            pngOut = null;
            pngBytes = null;
            pngData = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Writes the low 32 bits of val big-endian, so 60 gives 0, 0, 0, 60. A long parameter lets
     * unsigned CRC values above Integer.MAX_VALUE pass unchanged.
     */
    private static byte[] toByteArray(long val) {
        byte toBy[] = new byte[4];
        toBy[0] = (byte) ((val >>> 24) & 255);
        toBy[1] = (byte) ((val >>> 16) & 255);
        toBy[2] = (byte) ((val >>> 8) & 255);
        toBy[3] = (byte) (val & 255);
        return toBy;
    }

    /**
     * Table-driven CRC-32 over len bytes starting at pos. The register starts at all ones, each
     * byte indexes the table, and the final value is inverted and masked to an unsigned 32-bit
     * long.
     */
    private long crc32(byte data[], int pos, int len) {
        if (crcTable == null) {
            crcTable = calcCRC();
        }

        int x = -1;
        for (len--; len >= 0; len--) {
            x = (int) crcTable[(x ^ data[pos++]) & 0xff] ^ (x >>> 8);
        }
        return ~x & 0xFFFFFFFFL;
    }

    /**
     * Builds the 256-entry lookup table by shifting each byte value 8 times, folding in the
     * reflected polynomial whenever the low bit is 1.
     */
    private static long[] calcCRC() {
        long c;
        int n, k;
        final long polynomial = 0xedb88320L;
        final long[] table = new long[256];
        for (n = 0; n < 256; n++) {
            c = n;
            for (k = 0; k < 8; k++) {
                c = (c & 1) == 1 ? polynomial ^ (c >> 1) : c >> 1;
            }
            table[n] = c;
        }
        return table;
    }

    // Replaces colours: t holds pairs of (from, to) RGB entries
    public static byte[][] applyPaletteList(byte[][] p, byte[][] t) {
        // Pairs apply in order to the palette as already changed, so the pairs (A to B) then (B to
        // C) turn A into C. Every entry matching a from colour changes, and p itself is modified
        // and returned.
        for (int i = 0; i < t.length; i += 2) {
            for (int j = 0; j < p.length; j++) {
                if (p[j][0] == t[i][0] && p[j][1] == t[i][1] && p[j][2] == t[i][2]) {
                    p[j][0] = t[i + 1][0];
                    p[j][1] = t[i + 1][1];
                    p[j][2] = t[i + 1][2];
                }
            }
        }
        return p;
    }

    /**
     * Both paths treat the first image as a glyph sheet 16 columns wide: an image 128 pixels wide
     * gives fontCharWidth 8. fontHeight is the image height minus GameView.textOffset.
     */
    public final void loadGameFont(boolean fromPng) {
        if (fromPng) {
            fonts = loadNamedImages("font/mainfont");
            fontHeight = fonts[0].getHeight() - GameView.textOffset;
            fontCharWidth = fonts[0].getWidth() / 16;
        } else {
            loadGameFont("/font/mainfont.cpf");
        }

    }

    public final void loadGameFont(String path) {
        fonts = loadImages(path);
        fontHeight = fonts[0].getHeight() - GameView.textOffset;
        fontCharWidth = fonts[0].getWidth() / 16;
    }

    /**
     * Reads bytes until one UTF-8 sequence is complete and returns its code point, or -1 at end of
     * stream or for a null stream. A stray continuation byte or an invalid lead byte is dropped
     * and reading goes on, and a new lead byte abandons an unfinished sequence. For example, the
     * bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
     */
    private static final int getUTF8Char(InputStream is) {
        int ch = -1;

        if (is == null) {
            return -1;
        }

        boolean valid = false;

        try {
            int j;
            int acc = 0;

            for (int nBytes = 0; !valid && ((j = is.read()) != -1);) {
                if ((nBytes > 0) && ((j & 0xC0) == 0x80)) {
                    nBytes--;
                    // Continuation bits fill from the top: with two continuation bytes, the first
                    // is shifted by 6 and the last by 0.
                    acc |= ((j & 0x3F) << (nBytes * 6));
                    if (nBytes == 0) {
                        ch = acc;
                        valid = true;
                    }
                    continue;
                }
                acc = 0;
                nBytes = 0;
                if ((j & 0x80) == 0) {
                    ch = j;
                    valid = true;
                } else if ((j & 0xE0) == 0xC0) {
                    nBytes = 1;
                    acc = (j & 0x1F) << 6;
                } else if ((j & 0xF0) == 0xE0) {
                    nBytes = 2;
                    acc = (j & 0x0F) << 12;
                } else if ((j & 0xF8) == 0xF0) {
                    nBytes = 3;
                    acc = (j & 0x07) << 18;
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return ch;
    }

    /**
     * Splits a code point above 0xFFFF into a high and a low surrogate, subtracting 1 from the
     * plane bits. U+1F600 is in plane 1, so a is 0, giving 0xD83D and 0xDE00.
     */
    private static final void splitUTF16SPair(int spair, int[] out) {
        int a = ((spair >> 16) & 0x1F) - 1;
        out[1] = 0xDC00 | (spair & 0x3FF);
        out[0] = 0xD800 | (a << 6) | ((spair >> 10) & 0x3F);
    }

    /**
     * Decodes a UTF-8 resource into a String, turning supplementary code points into surrogate
     * pairs and dropping a byte order mark only when it is the first character. Any exception,
     * including a missing resource, is swallowed, and the method returns what was decoded so far,
     * possibly an empty string.
     */
    public final String readTextFile(String path) {
        StringBuffer buffer = new StringBuffer(256);
        try {
            int len = 0;
            int[] surrogates = new int[2];
            int i;

            InputStream fIn = getClass().getResourceAsStream(path);

            while ((i = getUTF8Char(fIn)) != -1) {
                ++len;
                if (i <= 0xFFFF) {
                    // skip a leading byte order mark
                    if ((len == 1) && (i == 0xFEFF)) {
                        continue;
                    }
                    buffer.append((char) i);
                } else {
                    splitUTF16SPair(i, surrogates);
                    buffer.append((char) surrogates[0]);
                    buffer.append((char) surrogates[1]);
                }
            }

            fIn.close();
            fIn = null;
        } catch (Exception e) {
        }
        return buffer.toString();
    }

    /**
     * Splits a resource into lines at byte 13, turning each byte into one char. The file is read
     * twice: once to count its bytes, then again to fill an array of that size. There is one more
     * line than there are bytes equal to 13, and each line starts empty, so a file with two such
     * bytes gives three lines.
     */
    public final String[] readLines(String path) {
        String[] lines = null;
        byte bytes[] = null;
        byte b;
        int l = 0, nLen = 3, line = 0;
        try {
            InputStream input = getClass().getResourceAsStream(path);
            while (input.read() != -1) {
                l++;
            }
            input.close();
            input = null;

            input = getClass().getResourceAsStream(path);
            bytes = new byte[l];
            new DataInputStream(input).readFully(bytes);
            input.close();
            input = null;

            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == 13) {
                    line++;
                }
            }
            line++;
            lines = new String[line];
            for (int c = 0; c < lines.length; c++) {
                lines[c] = "";
            }
            line = 0;
            // Reading starts at byte 3, so the first three bytes never reach any line.
            for (int i = nLen; i < bytes.length; i++) {
                b = bytes[i];
                if (b == 13) {
                    line++;
                    // Skips the byte after each 13, so line breaks are read as two-byte pairs.
                    i++;
                } else {
                    lines[line] += (char) b;

                    // The two characters backslash and n become a space and a newline; backslash
                    // and r likewise become a space and a carriage return.
                    if (lines[line].endsWith("\\n")) {
                        lines[line] = lines[line].substring(0, lines[line].length() - 2);
                        lines[line] += " \n";
                    }
                    if (lines[line].endsWith("\\r")) {
                        lines[line] = lines[line].substring(0, lines[line].length() - 2);
                        lines[line] += " \r";
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Loads one image file for the sprite, with its own colours.
     */
    public final boolean loadSpriteSimple(int id, String path, String dPath) {
        return loadSprite(id, new String[]{path}, dPath, null, null, false);
    }

    public final boolean loadSprite(int id, String[] path, String dPath, byte[][] palList, byte[] trans, boolean addLoad) {
        return loadSprite(id, path, dPath, palList, trans, addLoad, false);
    }

    /**
     * Reads the layout data before the images. Any exception in either step, such as an id at or
     * above spriteCount, is printed and gives false. The id is also passed on as pickIdx.
     */
    public final boolean loadSprite(int id, String[] path, String dPath, byte[][] palList, byte[] trans, boolean rmImg, boolean reColor) {
        try {
            readSpriteData(id, dPath);
            spriteImages[id] = loadImages(path, palList, trans, id, rmImg, reColor);
            return true;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return false;
    }

    /**
     * Fills the three layout tables for one sprite id, so createSpriteArr must have allocated
     * them. Counts and lengths are unsigned bytes, which allows at most 255 frames, 255 actions
     * and 255 entries per frame; the tile count is an unsigned short.
     */
    public final void readSpriteData(int pickSprite, String path) {

        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));

        try {

            // File layout: a byte frame count, each frame a byte length and that many shorts (tile
            // indices); then a short tile count with 3 bytes each (image id, x and y offset); then
            // a byte action count, each action a byte length and that many frame indices.
            int frameCount = stream.readByte() & 255;

            spriteFrameData[pickSprite] = new short[frameCount][];

            for (int i = 0; i < frameCount; i++) {
                int length = stream.readByte() & 255;
                short[] frame = new short[length];

                for (int j = 0; j < length; j++) {
                    frame[j] = stream.readShort();
                }
                spriteFrameData[pickSprite][i] = frame;
            }

            int tileCount = stream.readShort() & 0xffff;
            spriteTiles[pickSprite] = new int[tileCount];

            for (int i = 0; i < tileCount; i++) {
                spriteTiles[pickSprite][i] = 0x0000;
                int imageId = stream.readByte() & 255;
                int offX = stream.readByte() & 255;
                int offY = stream.readByte() & 255;

                // Packs a tile into one int, with the image id, x and y at bits 16, 8 and 0. Image
                // 2 at offset (5, 9) gives 0x020509. Offsets are read unsigned, so they range from
                // 0 to 255.
                spriteTiles[pickSprite][i] |= imageId << 16;
                spriteTiles[pickSprite][i] |= offX << 8;
                spriteTiles[pickSprite][i] |= offY;
            }

            int actionCount = stream.readByte() & 255;

            spriteActions[pickSprite] = new byte[actionCount][];
            for (int i = 0; i < actionCount; i++) {
                int length = stream.readByte() & 255;
                byte action[] = new byte[length];

                for (int j = 0; j < length; j++) {
                    action[j] = stream.readByte();
                }
                spriteActions[pickSprite][i] = action;
            }

            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Parallel per-sprite tables indexed by sprite id and sized by createSpriteArr.
     */
    public static Image spriteImages[][] = null;
    public static byte spriteActions[][][] = null;
    public static short spriteFrameData[][][] = null;
    public static int spriteTiles[][] = null;
    /**
     * Index last passed to playSound; -1 before any sound has been requested.
     */
    public static int curSound = -1;

    /**
     * Replaces mapList with rows from the file: an unsigned byte row count, then each row as an
     * unsigned byte length followed by that many shorts. A read error leaves mapList partly
     * filled.
     */
    public final void readTileMap(String path) {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));

        try {
            int rowCount = stream.readByte() & 255;

            mapList = new short[rowCount][];

            for (int i = 0; i < rowCount; i++) {
                int length = stream.readByte() & 255;
                short[] tileData = new short[length];

                for (int j = 0; j < length; j++) {
                    tileData[j] = stream.readShort();
                }
                mapList[i] = tileData;
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only turns counting on. The counted values are kept, so resetTimer must be called to start
     * from zero.
     */
    public final void startTimer() {
        runTimer = true;
    }

    public final void stopTimer() {
        runTimer = false;
    }

    public static void resetTimer() {
        millis = 0;
        sec = 0;
        min = 0;
        mils = 0;
    }

    /**
     * Advances the clock by delay each frame, not by measured time, so a slow frame still counts
     * as delay. When mils + delay reaches 1000, the second ticks and mils restarts at 0. With
     * delay 50, mils climbs to 950 over 19 frames and the 20th frame ticks. sec wraps from 59 to 0
     * and raises min.
     */
    public final void updateTimer() {
        if (runTimer) {
            millis += delay;
            if (mils + delay >= 1000) {
                mils = 0;
                if (sec == 59) {
                    sec = 0;
                    min++;
                } else {
                    sec++;
                }
            } else {
                mils += delay;
            }
        }
    }
    public static int fPrevSnd = 0;

    /**
     * Uses the list length as count, so the list must hold at most 127 entries to fit in a byte.
     */
    public final byte cycleIndex(String[] list, byte pick, byte mode) {
        return cycleIndex((byte) list.length, pick, mode);
    }

    // Moves the selection with the pressed key: vertical keys for mode 0, horizontal keys for mode 1, wrapping around
    public static byte cycleIndex(byte count, byte pick, byte mode) {
        // Keys 56/50 and 54/52 are the MIDP keypad codes for 8/2 and 6/4. The index wraps: with count
        // = 3, down from 2 gives 0 and up from 0 gives 2. Any other mode or key leaves pick
        // unchanged.
        if (mode == 0) {
            if (pressedKey == 56 || pressedKey == GameView.keyDown) {
                // The post-increment compares the old value but returns the moved one: with count
                // 3, pick 1 returns 2.
                if (pick++ < count - 1) {
                    return pick;
                } else {
                    return 0;
                }
            } else if (pressedKey == 50 || pressedKey == GameView.keyUp) {
                if (pick-- > 0) {
                    return pick;
                } else {
                    return (byte) (count - 1);
                }
            }
        } else if (mode == 1) {
            if (pressedKey == 54 || pressedKey == GameView.keyRight) {
                if (pick++ < count - 1) {
                    return pick;
                } else {
                    return 0;
                }
            } else if (pressedKey == 52 || pressedKey == GameView.keyLeft) {
                if (pick-- > 0) {
                    return pick;
                } else {
                    return (byte) (count - 1);
                }
            }
        }
        return pick;
    }

}
