package app.bubblepop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

import z.playw.bubbles.GameMIDlet;

public final class LevelGame
{
    // sine of 0..90 degrees, scaled by 1024
    public static int[] sineTable;
    public static long elapsedTime;
    public static long levelStartTime;
    public static int levelNumber;
    public static int lives;
    public int currentState;
    public int goalType;
    public int inputFlags;
    public int scrollStep;
    public int scrollOffset;
    public int scrollVelocity;
    public int scrollStepPixels;
    public int maxBubbles;
    public int colorMask;
    public int nextColor;
    public int queuedColor;
    public int shooterX;
    public int shooterY;
    public int aimVelocity;
    public int aimAccumulator;
    public int aimDrift;
    public Vector bubbles;
    public static Entity bubbleList;
    public int pathCount;
    public static int pathLength;
    public static int[] pathPoints;
    public int clearTarget;
    public int scoreGain;
    public int shotTarget;
    public int pendingEffect;
    public long effectEndTime;
    public int messageX;
    public int messageY;
    public int timeLimit;
    public int messageAccum;
    public int comboX;
    public int comboY;
    public int comboAccum;
    public int comboMultiplier;
    public int targetColor;
    public int targetCount;
    public int matchCount;
    public int goalCount;
    public int comboStreak;
    public int maxRowReached;
    public int lastPopColor;
    public int dropColor;
    public int pointCount;
    public long stageDeadline;
    public int progressPercent;
    public int[] targetPoints;
    public long[] targetCooldowns;
    public static boolean loadNextLevel;
    public long lastSpawnTime;
    public int[] rowMarkers;
    public int maxLabelWidth;
    public int[] labelX;
    public int[] labelY;
    public int[] labelOffset;
    public StringBuffer[] labelBuffers;
    public StringBuffer comboBuffer;
    public int[][][] particles;
    public int[] burstKind;
    public long targetScore;
    public long scoreAtStart;
    public static int nextState;
    public boolean paused;
    public static long pauseUntil;
    public String messageText;
    public static int background;
    
    public LevelGame() {
        this.rowMarkers = new int[5];
        this.labelX = new int[5];
        this.labelY = new int[5];
        this.labelOffset = new int[5];
        this.labelBuffers = new StringBuffer[5];
        this.comboBuffer = new StringBuffer();
        this.particles = new int[3][100][5];
        this.burstKind = new int[3];
        this.bubbles = new Vector();
        this.init();
    }
    
    private void init() {
        this.startLevel();
        LevelGame.nextState = this.currentState = 1;
        Entity.liveCount = 0;
        Entity.activeCount = 0;
        for (int i = 0; i < 5; ++i) {
            this.labelBuffers[i] = new StringBuffer();
        }
    }
    
    public static final int lerp(final int from, final int to, final long startTime, final long endTime, final long currentTime) {
        if (currentTime >= endTime) {
            return to;
        }
        return (int)shiftSigned((from << 10) + (to - from) * ((currentTime - startTime << 10) / (endTime - startTime)), 10);
    }
    
    public static final int sin(int degrees) {
        if (degrees < 0) {
            degrees = 360 + degrees % 360;
        }
        else if (degrees >= 360) {
            degrees %= 360;
        }
        if (degrees > 270) {
            return -LevelGame.sineTable[360 - degrees];
        }
        if (degrees > 180) {
            return -LevelGame.sineTable[degrees - 180];
        }
        if (degrees > 90) {
            return LevelGame.sineTable[180 - degrees];
        }
        return LevelGame.sineTable[degrees];
    }
    
    // integer square root, one result bit per step
    public static final int sqrt(long number) {
        long result = 0L;
        long bit = 32768L;
        long shift = 15L;
        do {
            final long trial = (result << 1) + bit << shift--;
            if (number >= trial) {
                result += bit;
                number -= trial;
            }
        } while ((bit >>= 1) > 0L);
        return (int)result;
    }
    
    private static int wrapMod(int value, final int mod) {
        if (value < 0) {
            value = -(-value & mod - 1);
        }
        else {
            value &= mod - 1;
        }
        return value;
    }
    
    public static final long shiftSigned(final long value, final int shift) {
        if (value < 0L) {
            return -(-value >> shift);
        }
        return value >> shift;
    }
    
    private static long distanceSquared(final int x1, final int y1, final int x2, final int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }
    
    public static final void resetProgress() {
        LevelGame.levelNumber = -1;
        LevelGame.lives = 3;
        BubbleCanvas.score = 0L;
    }
    
    public static final void loadProgress() {
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore("game.dat", false, "z.h");
            final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(enumeration.nextRecord()));
            BubbleCanvas.language = stream.readByte();
            LevelGame.levelNumber = stream.readByte();
            LevelGame.lives = stream.readByte();
            BubbleCanvas.score = stream.readLong();
        }
        catch (Exception ex) {
            BubbleCanvas.language = -1;
            resetProgress();
        }
        Config.closeRecord(store);
    }
    
    public static final void saveProgress() {
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore("game.dat", true, "z.h");
            final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }
            final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(byteOut);
            out.writeByte(BubbleCanvas.language);
            out.writeByte(LevelGame.levelNumber);
            out.writeByte(LevelGame.lives);
            out.writeLong(BubbleCanvas.score);
            final byte[] row = byteOut.toByteArray();
            store.addRecord(row, 0, row.length);
            store.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
            Config.closeRecord(store);
        }
    }
    
    private void loadLevel(final int level) {
        BubbleCanvas.loadingHint = null;
        this.clearTarget = 20;
        this.scoreGain = 0;
        this.shotTarget = -1;
        try {
            final ByteArrayInputStream byteIn = new ByteArrayInputStream(ResourceCache2.getInstance().getBytes(new StringBuffer("level").append(level).append(".dat").toString()));
            final DataInputStream stream = new DataInputStream(byteIn);
            LevelGame.background = stream.readByte();
            this.goalType = stream.readByte();
            BubbleCanvas.loadingTitle = new StringBuffer(GameMIDlet.langStrings[39]).append(" ").append(level + 1).toString();
            switch (this.goalType) {
                case 0: {
                    this.targetColor = stream.readByte();
                    this.targetCount = stream.readInt();
                    BubbleCanvas.loadingHint = BubbleCanvas.formatMessage(40, this.targetCount, GameMIDlet.langStrings[62 + this.targetColor]);
                    break;
                }
                case 1: {
                    this.timeLimit = stream.readInt() * 1000;
                    BubbleCanvas.loadingHint = GameMIDlet.langStrings[46];
                    break;
                }
                case 2: {
                    this.shotTarget = stream.readInt();
                    if (this.clearTarget > this.shotTarget) {
                        this.clearTarget = this.shotTarget;
                    }
                    BubbleCanvas.loadingHint = GameMIDlet.langStrings[50];
                    break;
                }
                case 3: {
                    this.scoreGain = stream.readInt();
                    BubbleCanvas.loadingHint = BubbleCanvas.formatMessage(54, this.scoreGain, null);
                    break;
                }
                default: {
                    this.goalCount = stream.readInt();
                    BubbleCanvas.loadingHint = BubbleCanvas.formatMessage(58, this.goalCount, null);
                    break;
                }
            }
            this.pathCount = stream.readShort();
            LevelGame.pathPoints = new int[this.pathCount << 1];
            for (int i = 0; i < LevelGame.pathPoints.length; i += 2) {
                LevelGame.pathPoints[i] = stream.readShort() * 128 / 176;
                LevelGame.pathPoints[i + 1] = stream.readShort() * 128 / 208;
            }
            this.pointCount = stream.readShort();
            this.targetPoints = new int[this.pointCount << 1];
            this.targetCooldowns = new long[this.pointCount];
            int index = 0;
            for (int j = 0; j < this.pointCount; ++j, index += 2) {
                this.targetPoints[index] = stream.readShort() * 128 / 176;
                this.targetPoints[index + 1] = stream.readShort() * 128 / 208;
            }
            BubbleCanvas.spriteCount = stream.readShort();
            BubbleCanvas.spriteTypes = new int[BubbleCanvas.spriteCount];
            BubbleCanvas.spritePositions = new int[BubbleCanvas.spriteCount << 1];
            int index2 = 0;
            for (int l = 0; l < BubbleCanvas.spriteCount; ++l, index2 += 2) {
                final short sprite = stream.readShort();
                BubbleCanvas.spriteTypes[l] = sprite;
                BubbleCanvas.loadAlgaSprite(sprite);
                BubbleCanvas.spritePositions[index2] = stream.readShort() * 128 / 176;
                BubbleCanvas.spritePositions[index2 + 1] = stream.readShort() * 128 / 208;
            }
            stream.close();
            byteIn.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        LevelGame.pathLength = (this.pathCount - 1) * 6;
        this.maxBubbles = LevelGame.pathLength / 8 + 2;
        this.scrollStep = (6 + (level >> 3)) * 20;
        BubbleCanvas.drawFrame(BubbleCanvas.backBuffer.getGraphics());
    }
    
    private void startLevel() {
        BubbleCanvas.electricActive = false;
        this.progressPercent = 0;
        for (int i = 0; i < this.bubbles.size(); ++i) {
            final Entity b = (Entity)this.bubbles.elementAt(i);
            b.remove();
        }
        if (LevelGame.loadNextLevel) {
            ++LevelGame.levelNumber;
            GameMIDlet.gameCanvas.startLoading(20, true);
            saveProgress();
            this.loadLevel(LevelGame.levelNumber);
            LevelGame.loadNextLevel = false;
            if (this.bubbles.capacity() < this.maxBubbles) {
                for (int missing = this.maxBubbles - this.bubbles.size(), k = 0; k < missing; ++k) {
                    final Entity b = new Entity(6, 0, 0, this.shooterX, this.shooterY, -1);
                    this.bubbles.insertElementAt(b, 0);
                }
            }
            BubbleCanvas.awaitLoading();
            BubbleCanvas.fishX = LevelGame.pathPoints[LevelGame.pathPoints.length - 2] << 10;
        }
        for (int j = 0; j < this.pointCount; ++j) {
            this.targetCooldowns[j] = 0L;
        }
        this.scoreAtStart = BubbleCanvas.score;
        this.targetScore = BubbleCanvas.score + this.scoreGain;
        this.matchCount = 0;
        this.scrollOffset = -(this.scrollStep << 5);
        this.scrollVelocity = 0;
        Entity.activeCount = 0;
        Entity.liveCount = 0;
        this.aimDrift = 600;
        this.resetShooter();
        LevelGame.bubbleList = null;
        this.pendingEffect = -1;
        this.comboMultiplier = 1;
        this.comboStreak = 0;
        this.messageY = 0;
        this.messageAccum = 0;
        this.comboY = 0;
        this.comboAccum = 0;
        for (int l = 0; l < this.labelY.length; ++l) {
            this.labelY[l] = 0;
            this.labelOffset[l] = 0;
        }
        this.maxLabelWidth = 0;
        for (int l = 0; l < 3; ++l) {
            this.burstKind[l] = -1;
        }
    }
    
    private void refreshTarget() {
        if (this.pointCount > 0 && GameMIDlet.random.nextInt() % 1000 >= 999) {
            final int i = Math.abs(GameMIDlet.random.nextInt() % this.pointCount);
            if (this.targetCooldowns[i] < LevelGame.elapsedTime) {
                this.targetCooldowns[i] = LevelGame.elapsedTime + 30000L;
            }
        }
    }
    
    private void spawnBurst(final int x, final int y, final int kind) {
        for (int i = 0; i < this.particles.length; ++i) {
            if (this.burstKind[i] != -1) {
                continue;
            }
            final int[][] burst = this.particles[i];
            int time;
            switch (kind) {
                case 0: {
                    time = 1000;
                    break;
                }
                default: {
                    time = 500;
                    break;
                }
            }
            for (int j = 0; j < burst.length; ++j) {
                burst[j][0] = x << 10;
                burst[j][1] = y << 10;
                burst[j][2] = (int)shiftSigned(GameMIDlet.random.nextInt() % 1024 * 1000 * 20, 10);
                burst[j][3] = (int)shiftSigned(GameMIDlet.random.nextInt() % 1024 * 1000 * 20, 10);
                burst[j][4] = time;
            }
            this.burstKind[i] = kind;
            break;
        }
    }
    
    private void updateBursts() {
        for (int i = 0; i < this.particles.length; ++i) {
            final int type = this.burstKind[i];
            if (type == -1) {
                continue;
            }
            final int[][] burst = this.particles[i];
            boolean finished = true;
            for (int j = 0; j < burst.length; ++j) {
                if (burst[j][4] > 0) {
                    burst[j][4] -= 20;
                    if (burst[j][4] > 0) {
                        finished = false;
                        switch (type) {
                            case 0: {
                                continue;
                            }
                            default: {
                                burst[j][0] += burst[j][2];
                                burst[j][1] += burst[j][3];
                                continue;
                            }
                        }
                    }
                }
            }
            if (finished) {
                this.burstKind[i] = -1;
            }
        }
    }
    
    private void resetShooter() {
        this.shooterY = -4;
        this.shooterX = 64;
        this.updateColorMask();
        int nextColor;
        if (this.isColorAllowed(this.queuedColor)) {
            nextColor = this.queuedColor;
        }
        else {
            nextColor = this.randomColor();
        }
        this.nextColor = nextColor;
        this.queuedColor = this.randomColor();
        BubbleCanvas.needsRedraw = true;
    }
    
    private static boolean checkBubbleBounds(final Entity b, final int tile) {
        if (tile < 0) {
            b.remove();
            return false;
        }
        if (tile >= LevelGame.pathLength) {
            if (!BubbleCanvas.invincible) {
                LevelGame.nextState = 4;
                BubbleCanvas.textInput.reset();
                BubbleCanvas.electricActive = true;
                BubbleCanvas.setFishAnim(4);
                BubbleCanvas.animRunning = true;
            }
            else {
                b.remove();
            }
            return false;
        }
        return true;
    }
    
    private static void markConnected(Entity b, final Entity neighbor) {
        if (b.state == 5 || b.nextState == 5 || b.state == 6 || b.nextState == 6) {
            return;
        }
        if (neighbor == null || ((neighbor.col != b.col && neighbor.col != -1 && b.col != -1) || (neighbor.next != null && (neighbor.next == null || (neighbor.next.state == 5 || neighbor.next.nextState == 5))))) {
            b.nextState = 2;
            return;
        }
        b.nextState = 3;
        int tile = b.tile;
        while ((b = b.prev) != null && b.state != 5 && b.nextState != 5 && Math.abs(b.tile - tile) <= 12) {
            tile = b.tile;
            b.nextState = 4;
        }
    }
    
    private int handleBubbleHit(final Entity b, final boolean collectItem) {
        int special = -1;
        b.nextState = 5;
        if (collectItem && b.icon != -1) {
            special = b.icon;
            switch (special) {
                default: {
                    break;
                }
                case 0: {
                    this.pendingEffect = special;
                    this.effectEndTime = LevelGame.elapsedTime + 10000L;
                    this.messageText = GameMIDlet.langStrings[3];
                    this.messageX = this.labelPosition(this.messageText, b.x, true);
                    this.messageY = b.y;
                    break;
                }
                case 2: {
                    this.pendingEffect = special;
                    this.effectEndTime = LevelGame.elapsedTime + 10000L;
                    this.messageText = GameMIDlet.langStrings[7];
                    this.messageX = this.labelPosition(this.messageText, b.x, true);
                    this.messageY = b.y;
                    break;
                }
                case 1: {
                    this.messageText = GameMIDlet.langStrings[4];
                    this.messageX = this.labelPosition(this.messageText, b.x, true);
                    this.messageY = b.y;
                    if (LevelGame.lives < 9) {
                        ++LevelGame.lives;
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.comboMultiplier < 2) {
                        this.comboMultiplier = 2;
                        break;
                    }
                    break;
                }
                case 5: {
                    if (this.comboMultiplier < 3) {
                        this.comboMultiplier = 3;
                        break;
                    }
                    break;
                }
                case 6: {
                    if (this.comboMultiplier < 4) {
                        this.comboMultiplier = 4;
                        break;
                    }
                    break;
                }
                case 3: {
                    this.nextColor = -1;
                    break;
                }
                case 7: {
                    this.messageText = GameMIDlet.langStrings[5];
                    this.messageX = this.labelPosition(this.messageText, b.x, true);
                    this.messageY = b.y;
                    this.nextColor = -2;
                    break;
                }
                case 8: {
                    this.messageText = GameMIDlet.langStrings[6];
                    this.messageX = this.labelPosition(this.messageText, b.x, true);
                    this.messageY = b.y;
                    this.nextColor = -3;
                    break;
                }
            }
        }
        if (b.col == this.targetColor) {
            ++this.matchCount;
        }
        return special;
    }
    
    private int labelPosition(final String text, final int x, final boolean clip) {
        if (clip) {
            final short[][] glyphs = GameMIDlet.currentFont.measure(text.toCharArray(), 128);
            short width = glyphs[0][2];
            for (int i = 1; i < glyphs.length; ++i) {
                final short w = glyphs[i][2];
                if (w > width) {
                    width = w;
                }
            }
            this.maxLabelWidth = width;
            final int l = x - (width >> 1);
            if (l < 0) {
                return 0;
            }
            if (width > 127 - l) {
                return 127 - width;
            }
            return l;
        }
        else {
            final short[][] glyphs = GameMIDlet.currentFont.measure(text.toCharArray(), Integer.MAX_VALUE);
            final short w = glyphs[0][2];
            final int half = w >> 1;
            if (x - half < 0) {
                return half;
            }
            if (half > 127 - x) {
                return 127 - half;
            }
            return x;
        }
    }
    
    private int findFreeLabelSlot() {
        int minY = this.labelY[0];
        int slot = 0;
        for (int i = 1; i < 5 && minY > 0; ++i) {
            final int currentY;
            if ((currentY = this.labelY[i]) < minY) {
                minY = currentY;
                slot = i;
            }
        }
        return slot;
    }
    
    private static int comboBonus(final int streak) {
        if (streak < 3) {
            return 10;
        }
        return 10 * (1 << streak - 2);
    }
    
    private static void addScore(final int points) {
        BubbleCanvas.score += points;
        if (BubbleCanvas.score > 999999L) {
            BubbleCanvas.score = 999999L;
        }
    }
    
    private void popBubbles(final Entity b, final boolean comboChain) {
        Entity left;
        Entity right = left = b;
        final int color = left.col;
        int bonus = 0;
        int count = 0;
        if (!comboChain) {
            this.comboMultiplier = 1;
        }
        else {
            ++this.comboMultiplier;
            ++this.comboStreak;
        }
        while ((left = left.prev) != null && (left.col == color || left.col == -1)) {
            this.handleBubbleHit(left, true);
            bonus += comboBonus(count++);
        }
        while ((right = right.next) != null && (right.col == color || right.col == -1)) {
            this.handleBubbleHit(right, true);
            bonus += comboBonus(count++);
        }
        this.handleBubbleHit(b, true);
        bonus += comboBonus(count);
        bonus *= this.comboMultiplier;
        addScore(bonus);
        final int slot = this.findFreeLabelSlot();
        final StringBuffer buffer = this.labelBuffers[slot];
        buffer.delete(0, buffer.length());
        this.labelBuffers[slot].append(bonus);
        this.labelX[slot] = this.labelPosition(this.labelBuffers[slot].toString(), b.x, false);
        this.labelY[slot] = b.y;
        if (this.comboMultiplier > 1) {
            this.comboBuffer.delete(0, this.comboBuffer.length());
            this.comboBuffer.append("x").append(this.comboMultiplier);
            this.comboX = this.labelX[slot];
            this.comboY = this.labelY[slot];
            this.spawnBurst(this.comboX, this.comboY, 1);
        }
        BubbleCanvas.needsRedraw = true;
        BubbleCanvas.setFishAnim(1);
        BubbleCanvas.animRunning = false;
    }
    
    private void handleSpecialBubble(final Entity b, final boolean comboChain) {
        switch (b.col) {
            case -3: {
                // clears every bubble of the colour that was hit
                for (Entity cur = LevelGame.bubbleList; cur != null; cur = cur.prev) {
                    if ((cur == b || cur.col == this.lastPopColor) && cur.state != 5 && cur.nextState != 5) {
                        this.handleBubbleHit(cur, false);
                    }
                }
                this.stageDeadline = LevelGame.elapsedTime + 1000L;
                LevelGame.pauseUntil = LevelGame.elapsedTime + 750L;
                if (this.lastPopColor >= 0) {
                    this.dropColor = GameMIDlet.palettes[this.lastPopColor][0];
                }
                return;
            }
            case -2: {
                // clears every bubble within 30 pixels
                for (Entity cur = LevelGame.bubbleList; cur != null; cur = cur.prev) {
                    if (distanceSquared(b.x, b.y, cur.x, cur.y) < 900L && cur.state != 5 && cur.nextState != 5) {
                        this.handleBubbleHit(cur, false);
                    }
                }
                this.stageDeadline = LevelGame.elapsedTime + 1000L;
                this.spawnBurst(b.x, b.y, 0);
                this.comboBuffer.delete(0, this.comboBuffer.length());
                this.comboBuffer.append(GameMIDlet.langStrings[9]);
                this.comboX = this.labelPosition(this.comboBuffer.toString(), b.x, false);
                this.comboY = b.y;
                return;
            }
            case -1: {
                // takes the colour of a neighbour that completes a run
                final Entity prevBubble;
                if ((prevBubble = b.prev) != null) {
                    b.col = prevBubble.col;
                    if (this.tryPopRun(b, comboChain)) {
                        return;
                    }
                }
                final Entity nextBubble;
                if ((nextBubble = b.next) != null) {
                    b.col = nextBubble.col;
                    if (this.tryPopRun(b, comboChain)) {
                        return;
                    }
                }
                b.col = -1;
                return;
            }
            default: {
                this.tryPopRun(b, comboChain);
                return;
            }
        }
    }
    
    private boolean tryPopRun(final Entity b, final boolean comboChain) {
        int count = 1;
        final int color = b.col;
        int tile = b.tile;
        Entity other;
        for (other = b; (other = other.prev) != null && (other.col == color || other.col == -1) && other.tile - tile <= 12 && count < 3; tile = other.tile, ++count) {}
        tile = b.tile;
        other = b;
        while ((other = other.next) != null && (other.col == color || other.col == -1) && tile - other.tile <= 12 && count < 3) {
            tile = other.tile;
            ++count;
        }
        if (count >= 3) {
            this.popBubbles(b, comboChain);
            return true;
        }
        return false;
    }
    
    private int findIdleBubble() {
        for (int i = 0; i < this.bubbles.size(); ++i) {
            final Entity b;
            if ((b = (Entity)this.bubbles.elementAt(i)).state == 6) {
                return i;
            }
        }
        return -1;
    }
    
    private void addBubble(final int col, final int tile) {
        if (Entity.liveCount >= this.maxBubbles) {
            return;
        }
        final int index = this.findIdleBubble();
        Entity b;
        if (index == -1) {
            b = new Entity(1, col, tile, this.shooterX, this.shooterY, -1);
            this.bubbles.insertElementAt(b, 0);
        }
        else {
            (b = (Entity)this.bubbles.elementAt(index)).init(1, col, tile, this.shooterX, this.shooterY, -1);
        }
        if (LevelGame.bubbleList == null) {
            LevelGame.bubbleList = b;
            return;
        }
        Entity cur = LevelGame.bubbleList;
        if (cur.tile >= tile) {
            b.prev = cur;
            cur.next = b;
            LevelGame.bubbleList = b;
            return;
        }
        while (cur.prev != null && cur.prev.tile < tile) {
            cur = cur.prev;
        }
        b.prev = cur.prev;
        if (cur.prev != null) {
            cur.prev.next = b;
        }
        b.next = cur;
        cur.prev = b;
    }
    
    private void spawnNextBubble() {
        int spawnColor;
        if (LevelGame.bubbleList != null && GameMIDlet.random.nextInt() % (LevelGame.levelNumber + 3) == 0) {
            spawnColor = LevelGame.bubbleList.col;
        }
        else {
            int range = BubbleCanvas.imageCount - 1;
            if (LevelGame.levelNumber <= 2) {
                range -= 2;
            }
            else if (LevelGame.levelNumber <= 5) {
                --range;
            }
            spawnColor = Math.abs(GameMIDlet.random.nextInt() % range);
        }
        this.spawnBubbleAt(spawnColor);
    }
    
    private void spawnBubbleAt(final int col) {
        if (Entity.liveCount >= this.maxBubbles - 1 || (this.shotTarget != -1 && Entity.activeCount >= this.shotTarget)) {
            return;
        }
        int icon = -1;
        if (Math.abs(GameMIDlet.random.nextInt() % 100) <= 5) {
            final int i = Math.abs(GameMIDlet.random.nextInt() % 100);
            icon = ((i < 17) ? 2 : ((i < 34) ? 0 : ((i < 40) ? 1 : ((i < 53) ? 4 : ((i < 60) ? 5 : ((i < 65) ? 6 : ((i < 80) ? 3 : ((i < 82) ? 7 : 8))))))));
        }
        Entity b;
        final int index = this.findIdleBubble();
        if (index == -1) {
            b = new Entity(0, col, 0, 0, 0, icon);
            this.bubbles.insertElementAt(b, 0);
        }
        else {
            (b = (Entity)this.bubbles.elementAt(index)).init(0, col, 0, 0, 0, icon);
        }
        if (LevelGame.bubbleList != null) {
            LevelGame.bubbleList.next = b;
            b.prev = LevelGame.bubbleList;
        }
        LevelGame.bubbleList = b;
        this.lastSpawnTime = LevelGame.elapsedTime;
    }
    
    public final void pause() {
        if (!this.paused) {
            BubbleCanvas.menuState = 13;
            GameMIDlet.gameCanvas.refreshMenu();
            GameMIDlet.gameCanvas.stopMusic();
            this.paused = true;
            BubbleCanvas.needsFullRedraw = true;
        }
    }
    
    public final void resume() {
        if (this.paused) {
            this.paused = false;
        }
    }
    
    private void handleInput() {
        int handled = 0;
        while (BubbleCanvas.textInput.pending) {
            // at most three key events per frame, the rest is dropped
            if (++handled > 3) {
                BubbleCanvas.textInput.reset();
                break;
            }
            final char key = BubbleCanvas.textInput.nextKey();
            switch (BubbleCanvas.textInput.eventType) {
                case 0: {
                    if (this.currentState == 3) {
                        if (key != '\u0002' && key != '5') {
                            continue;
                        }
                        while (LevelGame.bubbleList != null) {
                            LevelGame.bubbleList.remove();
                        }
                        for (int row = this.rowMarkers[this.rowMarkers.length - 1]; row < LevelGame.pathLength; ++row) {
                            if (row >= this.maxRowReached + 16) {
                                this.maxRowReached = row;
                                addScore(100);
                            }
                        }
                        if (LevelGame.levelNumber >= 24) {
                            BubbleCanvas.nextScreen = 3;
                            continue;
                        }
                        LevelGame.loadNextLevel = true;
                        LevelGame.nextState = 1;
                        continue;
                    }
                    if (this.currentState == 4) {
                        if (key != '\u0002' && key != '5') {
                            continue;
                        }
                        while (LevelGame.bubbleList != null) {
                            LevelGame.bubbleList.remove();
                        }
                        loseLife();
                        continue;
                    }
                    switch (key) {
                        case '\u0001': {
                            this.pause();
                            continue;
                        }
                        case '\u0002':
                        case '5': {
                            this.inputFlags |= 0x10;
                            continue;
                        }
                        case '\u0003':
                        case '4': {
                            this.inputFlags |= 8;
                            this.inputFlags &= ~2;
                            continue;
                        }
                        case '\u0004':
                        case '6': {
                            this.inputFlags |= 2;
                            this.inputFlags &= ~8;
                            continue;
                        }
                        case '\u0005':
                        case '2': {
                            this.inputFlags |= 1;
                            this.inputFlags &= ~4;
                            continue;
                        }
                        case '\u0006':
                        case '8': {
                            this.inputFlags |= 4;
                            this.inputFlags &= ~1;
                            continue;
                        }
                        case '#': {
                            this.inputFlags |= 0x400;
                            if (BubbleCanvas.cheatUnlocked) {
                                this.nextColor = this.randomColor();
                                this.queuedColor = this.randomColor();
                            }
                            continue;
                        }
                        case '*': {
                            this.inputFlags |= 0x800;
                            if (BubbleCanvas.cheatUnlocked) {
                                BubbleCanvas.invincible = true;
                            }
                            continue;
                        }
                        case '0': {
                            this.inputFlags |= 0x20;
                            continue;
                        }
                        case '1': {
                            this.inputFlags |= 1;
                            this.inputFlags |= 8;
                            this.inputFlags &= ~4;
                            this.inputFlags &= ~2;
                            if (BubbleCanvas.cheatUnlocked) {
                                --this.scrollStep;
                            }
                            continue;
                        }
                        case '3': {
                            this.inputFlags |= 1;
                            this.inputFlags |= 2;
                            this.inputFlags &= ~4;
                            this.inputFlags &= ~8;
                            if (BubbleCanvas.cheatUnlocked) {
                                ++this.scrollStep;
                            }
                            continue;
                        }
                        case '7': {
                            this.inputFlags |= 4;
                            this.inputFlags |= 8;
                            this.inputFlags &= ~1;
                            this.inputFlags &= ~2;
                            if (BubbleCanvas.cheatUnlocked) {
                                LevelGame.nextState = 3;
                            }
                            continue;
                        }
                        case '9': {
                            this.inputFlags |= 4;
                            this.inputFlags |= 2;
                            this.inputFlags &= ~1;
                            this.inputFlags &= ~8;
                            if (BubbleCanvas.cheatUnlocked) {
                                LevelGame.nextState = 4;
                                BubbleCanvas.electricActive = true;
                                BubbleCanvas.setFishAnim(4);
                                BubbleCanvas.animRunning = true;
                            }
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
                case 1: {
                    int mask;
                    switch (key) {
                        case '\u0002':
                        case '5': {
                            mask = ~0x10;
                            break;
                        }
                        case '\u0003':
                        case '4': {
                            mask = ~8;
                            break;
                        }
                        case '\u0004':
                        case '6': {
                            mask = ~2;
                            break;
                        }
                        case '\u0005':
                        case '2': {
                            mask = ~1;
                            break;
                        }
                        case '\u0006':
                        case '8': {
                            mask = ~4;
                            break;
                        }
                        case '#': {
                            mask = ~0x400;
                            break;
                        }
                        case '*': {
                            mask = ~0x800;
                            break;
                        }
                        case '0': {
                            mask = ~0x20;
                            break;
                        }
                        case '1': {
                            this.inputFlags &= ~1;
                            mask = ~8;
                            break;
                        }
                        case '3': {
                            this.inputFlags &= ~1;
                            mask = ~2;
                            break;
                        }
                        case '7': {
                            this.inputFlags &= ~4;
                            mask = ~8;
                            break;
                        }
                        case '9': {
                            this.inputFlags &= ~4;
                            mask = ~2;
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    this.inputFlags &= mask;
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
        for (int bit = 1; bit <= 2048; bit <<= 1) {
            if ((this.inputFlags & bit) != 0) {
                switch (bit) {
                    case 2: {
                        this.aimVelocity = 4000;
                        break;
                    }
                    case 4: {
                        this.aimAccumulator = 6000;
                        break;
                    }
                    case 8: {
                        this.aimVelocity = -4000;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    private void updateColorMask() {
        this.colorMask = 0;
        for (Entity cur = LevelGame.bubbleList; cur != null && this.colorMask != 63; cur = cur.prev) {
            this.colorMask |= 1 << cur.col;
        }
    }
    
    private boolean isColorAllowed(final int col) {
        return col == -3 || col == -2 || col == -1 || (1 << col & this.colorMask) != 0x0;
    }
    
    private int randomColor() {
        int range = BubbleCanvas.imageCount - 1;
        if (LevelGame.levelNumber <= 2) {
            range -= 2;
        }
        else if (LevelGame.levelNumber <= 5) {
            --range;
        }
        int attempts = 0;
        int color;
        do {
            color = Math.abs(GameMIDlet.random.nextInt() % range);
            ++attempts;
        } while (!this.isColorAllowed(color) && attempts < 10);
        return color;
    }
    
    private void checkShotHit() {
        long nearest = Long.MAX_VALUE;
        Entity hit = null;
        for (Entity cur = LevelGame.bubbleList; cur != null; cur = cur.prev) {
            if (cur.state != 5 && cur.nextState != 5) {
                final long distSq;
                if ((distSq = distanceSquared(this.shooterX, this.shooterY, cur.x, cur.y)) < 64L && nearest > distSq) {
                    hit = cur;
                    nearest = distSq;
                }
            }
        }
        if (hit != null) {
            this.lastPopColor = hit.col;
            int tile = hit.tile + 4;
            final int before = hit.tile - 4;
            if (tile < LevelGame.pathLength) {
                if (before > 0) {
                    // insert on whichever side of the hit bubble is closer to the shot
                    final int aheadOffset = (tile % 6 << 10) / 6;
                    final int aheadIndex = tile / 6 << 1;
                    final int aheadX = lerp(LevelGame.pathPoints[aheadIndex], LevelGame.pathPoints[aheadIndex + 2], 0L, 1024L, aheadOffset);
                    final int aheadY = lerp(LevelGame.pathPoints[aheadIndex + 1], LevelGame.pathPoints[aheadIndex + 3], 0L, 1024L, aheadOffset);
                    final int behindOffset = (before % 6 << 10) / 6;
                    final int behindIndex = before / 6 << 1;
                    final int behindX = lerp(LevelGame.pathPoints[behindIndex], LevelGame.pathPoints[behindIndex + 2], 0L, 1024L, behindOffset);
                    final int behindY = lerp(LevelGame.pathPoints[behindIndex + 1], LevelGame.pathPoints[behindIndex + 3], 0L, 1024L, behindOffset);
                    if (distanceSquared(this.shooterX, this.shooterY, aheadX, aheadY) > distanceSquared(this.shooterX, this.shooterY, behindX, behindY)) {
                        tile = before;
                    }
                }
            }
            else {
                tile = before;
            }
            this.addBubble(this.nextColor, tile);
            this.resetShooter();
        }
        for (int i = 0; i < this.pointCount; ++i) {
            if (this.targetCooldowns[i] >= LevelGame.elapsedTime) {
                final int index = i << 1;
                if (distanceSquared(this.shooterX, this.shooterY, this.targetPoints[index], this.targetPoints[index + 1]) < 81L) {
                    this.targetCooldowns[i] = 0L;
                    addScore(250);
                    final int slot = this.findFreeLabelSlot();
                    final StringBuffer buffer = this.labelBuffers[slot];
                    buffer.delete(0, buffer.length());
                    buffer.append("250");
                    this.labelX[slot] = this.labelPosition(buffer.toString(), this.targetPoints[index], false);
                    this.labelY[slot] = this.targetPoints[index + 1];
                    this.spawnBurst(this.targetPoints[index], this.targetPoints[index + 1], 1);
                }
            }
        }
    }
    
    private void moveShooter() {
        final int stepX = (int)shiftSigned(this.aimVelocity, 10);
        final int stepY = (int)shiftSigned(this.aimAccumulator, 10);
        this.aimAccumulator += this.aimDrift;
        if (stepX != 0) {
            this.aimVelocity %= 1024;
            this.shooterX += stepX;
            if (this.shooterX < 4) {
                this.shooterX = 4;
                this.aimVelocity = 0;
            }
            else if (this.shooterX >= 123) {
                this.shooterX = 123;
                this.aimVelocity = 0;
            }
        }
        if (stepY != 0) {
            this.aimAccumulator = wrapMod(this.aimAccumulator, 1024);
            this.shooterY += stepY;
            if (this.shooterY >= 117) {
                this.resetShooter();
            }
        }
        this.checkShotHit();
    }
    
    private int advanceBubble(final Entity b, final int desiredTile) {
        final int x = b.x;
        final int y = b.y;
        final int newTile = desiredTile + 8;
        final Entity neighbor = b.next;
        if (checkBubbleBounds(b, newTile)) {
            final int tileInSegment = (newTile % 6 << 10) / 6;
            final int baseIndex = newTile / 6 << 1;
            final int targetX = lerp(LevelGame.pathPoints[baseIndex], LevelGame.pathPoints[baseIndex + 2], 0L, 1024L, tileInSegment);
            final int targetY = lerp(LevelGame.pathPoints[baseIndex + 1], LevelGame.pathPoints[baseIndex + 3], 0L, 1024L, tileInSegment);
            int dx = targetX - x;
            int dy = targetY - y;
            b.tile = newTile;
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
                if (neighbor != null && Math.abs(newTile - neighbor.tile) <= 12) {
                    b.nextState = 0;
                }
                else {
                    b.nextState = 2;
                }
                this.handleSpecialBubble(b, false);
            }
            else {
                if (dx > 3) {
                    dx = 3;
                }
                else if (dx < -3) {
                    dx = -3;
                }
                if (dy > 3) {
                    dy = 3;
                }
                else if (dy < -3) {
                    dy = -3;
                }
                b.x += dx;
                b.y += dy;
                if (neighbor != null && Math.abs(newTile - neighbor.tile) <= 12) {
                    neighbor.updatePosition();
                    dx = b.x - neighbor.x;
                    dy = b.y - neighbor.y;
                    final long distSq = distanceSquared(b.x, b.y, neighbor.x, neighbor.y);
                    int nx = 0;
                    int ny = 0;
                    if (distSq < 64L) {
                        int distance;
                        if ((distance = sqrt(dx * dx + dy * dy)) == 0) {
                            distance = 1;
                        }
                        nx = neighbor.x + dx * 8 / distance;
                        ny = neighbor.y + dy * 8 / distance;
                        dx = nx - neighbor.x;
                        dy = ny - neighbor.y;
                    }
                    final int offsetX = LevelGame.pathPoints[baseIndex + 2] - LevelGame.pathPoints[baseIndex];
                    final int offsetY = LevelGame.pathPoints[baseIndex + 3] - LevelGame.pathPoints[baseIndex + 1];
                    final int dot = (dx * offsetX + dy * offsetY) / sqrt(offsetX * offsetX + offsetY * offsetY);
                    if (distSq < 64L && dot > 0) {
                        b.x = nx;
                        b.y = ny;
                        b.tile = desiredTile + dot;
                    }
                }
                final Entity prevBubble;
                if ((prevBubble = b.prev) != null) {
                    prevBubble.updatePosition();
                    if (prevBubble.tile < b.tile) {
                        prevBubble.tile = b.tile - 1;
                    }
                    do {
                        ++prevBubble.tile;
                        if (prevBubble.tile >= LevelGame.pathLength) {
                            break;
                        }
                        prevBubble.updatePosition();
                    } while (distanceSquared(b.x, b.y, prevBubble.x, prevBubble.y) < 64L);
                    --prevBubble.tile;
                    return prevBubble.tile - 8;
                }
            }
            return b.tile;
        }
        return newTile;
    }
    
    private void updateBubbles() {
        Entity cur;
        if ((cur = LevelGame.bubbleList) == null) {
            this.spawnNextBubble();
            this.maxRowReached = 0;
        }
        else {
            if (cur.tile >= 8) {
                this.spawnNextBubble();
                cur = LevelGame.bubbleList;
            }
            final int accel = (int)shiftSigned(this.scrollVelocity + this.scrollOffset, 10);
            if (this.pendingEffect == 2) {
                this.scrollVelocity -= this.scrollStep;
            }
            else if (this.pendingEffect != 0) {
                this.scrollVelocity += this.scrollStep;
            }
            this.scrollStepPixels = (int)shiftSigned(this.scrollVelocity, 10);
            if (this.scrollStepPixels != 0) {
                this.scrollVelocity = wrapMod(this.scrollVelocity, 1024);
                cur.tile += this.scrollStepPixels;
                if (cur.state == 1) {
                    this.advanceBubble(cur, cur.tile - 8);
                }
                while (!checkBubbleBounds(cur, cur.tile)) {
                    if ((cur = LevelGame.bubbleList) == null) {
                        this.spawnNextBubble();
                        this.moveShooter();
                        return;
                    }
                    cur.tile += this.scrollStepPixels;
                }
            }
            this.maxRowReached = cur.tile;
            int prevTile = cur.tile;
            while ((cur = cur.prev) != null) {
                final int oldTile = cur.tile;
                if (cur.tile > this.maxRowReached) {
                    this.maxRowReached = cur.tile;
                }
                if (Math.abs(oldTile - prevTile) > 12) {
                    switch (cur.state) {
                        case 1: {
                            int pos = prevTile;
                            final Entity ahead;
                            if ((ahead = cur.prev) != null) {
                                pos = ahead.tile - 16;
                            }
                            prevTile = this.advanceBubble(cur, pos);
                            break;
                        }
                        case 0:
                        case 2: {
                            markConnected(cur, cur.next);
                            prevTile = cur.tile;
                            break;
                        }
                        case 4: {
                            prevTile = (cur.tile = prevTile + 8);
                            break;
                        }
                        case 3: {
                            cur.tile += accel;
                            if (cur.tile < prevTile + 8) {
                                cur.tile = prevTile + 8;
                            }
                            prevTile = cur.tile;
                            break;
                        }
                        default: {
                            prevTile = cur.tile;
                            break;
                        }
                    }
                }
                else {
                    switch (cur.state) {
                        case 1: {
                            prevTile = this.advanceBubble(cur, prevTile);
                            break;
                        }
                        case 3: {
                            Entity run = cur;
                            while (run != null && (run.state == 4 || run.state == 3) && run.nextState != 5 && run.nextState != 6) {
                                run.nextState = 0;
                                run = run.prev;
                            }
                            final Entity behind = cur.next;
                            if (behind.nextState != 5 && behind.state != 5) {
                                this.handleSpecialBubble(cur, true);
                            }
                            prevTile = (cur.tile = prevTile + 8);
                            break;
                        }
                        default: {
                            prevTile = (cur.tile = prevTile + 8);
                            break;
                        }
                    }
                }
                checkBubbleBounds(cur, cur.tile);
            }
        }
        this.moveShooter();
    }
    
    private static void updateBubbleSprites() {
        for (Entity cur = LevelGame.bubbleList; cur != null; cur = cur.prev) {
            cur.updateState();
        }
    }
    
    private void updateEffects() {
        if (this.messageY > 0) {
            this.messageAccum += 400;
            if (this.messageAccum > 1024) {
                this.messageAccum = wrapMod(this.messageAccum, 1024);
                --this.messageY;
            }
        }
        for (int i = 0; i < 5; ++i) {
            if (this.labelY[i] > 0) {
                final int n = this.labelOffset[i] += 600;
                if (n > 1024) {
                    this.labelOffset[i] = wrapMod(n, 1024);
                    --this.labelY[i];
                }
            }
        }
        if (this.comboY > 0) {
            this.comboAccum += 800;
            if (this.comboAccum > 1024) {
                this.comboAccum = wrapMod(this.comboAccum, 1024);
                --this.comboY;
            }
        }
    }
    
    private void applyStateChange() {
        if (this.currentState != LevelGame.nextState) {
            this.currentState = LevelGame.nextState;
            switch (this.currentState) {
                case 1: {
                    this.startLevel();
                    break;
                }
                case 3: {
                    this.messageY = 0;
                    this.comboY = 0;
                    for (int i = 0; i < this.rowMarkers.length; ++i) {
                        this.rowMarkers[i] = this.maxRowReached;
                    }
                    break;
                }
            }
        }
    }
    
    private static void loseLife() {
        if (!BubbleCanvas.cheatUnlocked) {
            --LevelGame.lives;
        }
        if (LevelGame.lives <= 0) {
            if (LevelGame.levelNumber != 0) {
                LevelGame.loadNextLevel = true;
            }
            LevelGame.nextState = 5;
            BubbleCanvas.nextScreen = 1;
            if (Config.online) {
                if (TextBox.showDialog(GameMIDlet.highScores[0], GameMIDlet.smallFont, 6967606, 1) == 1) {
                    BubbleCanvas.menuState = 5;
                }
                else {
                    resetProgress();
                    BubbleCanvas.menuState = 0;
                }
            }
            else {
                resetProgress();
                BubbleCanvas.menuState = 0;
            }
        }
        else {
            GameMIDlet.gameCanvas.startLoading(0, true);
            BubbleCanvas.awaitLoading();
            LevelGame.nextState = 1;
        }
    }
    
    public final void update() {
        if (this.paused) {
            return;
        }
        LevelGame.elapsedTime += 20L;
        frame: {
            switch (this.currentState) {
                case 1: {
                    if (Entity.activeCount < this.clearTarget) {
                        if (this.lastSpawnTime + 50L <= LevelGame.elapsedTime) {
                            this.spawnNextBubble();
                        }
                        break;
                    }
                    LevelGame.nextState = 2;
                    break;
                }
                case 4: {
                    if (LevelGame.bubbleList != null) {
                        Entity b;
                        for (b = LevelGame.bubbleList; b != null && b.col == BubbleCanvas.imageCount - 1; b = b.prev) {}
                        if (b != null) {
                            b.col = BubbleCanvas.imageCount - 1;
                            break frame;
                        }
                        int dy = 10;
                        for (b = LevelGame.bubbleList; b != null && dy > 0; b = b.prev, --dy) {
                            b.y += dy;
                            if (b.y >= 117) {
                                b.remove();
                            }
                        }
                        if (LevelGame.bubbleList == null) {
                            this.stageDeadline = LevelGame.elapsedTime + 2000L;
                        }
                        break frame;
                    }
                    if (this.stageDeadline <= LevelGame.elapsedTime) {
                        loseLife();
                    }
                    break frame;
                }
                case 5: {
                    saveProgress();
                    break frame;
                }
                case 3: {
                    if (LevelGame.bubbleList != null) {
                        Entity s;
                        for (s = LevelGame.bubbleList; s != null && s.nextState != 6; s = s.prev) {}
                        if (s == null && LevelGame.bubbleList.nextState != 5) {
                            LevelGame.bubbleList.nextState = 5;
                        }
                        updateBubbleSprites();
                    }
                    else {
                        int step = this.rowMarkers.length;
                        for (int k = 0; k < this.rowMarkers.length; --step, ++k) {
                            if (this.rowMarkers[k] < LevelGame.pathLength) {
                                this.rowMarkers[k] += step;
                            }
                        }
                        int lastRow;
                        if ((lastRow = this.rowMarkers[this.rowMarkers.length - 1]) >= LevelGame.pathLength) {
                            int topSlot = 0;
                            for (int k2 = 1; k2 < this.labelY.length; ++k2) {
                                if (this.labelY[k2] > this.labelY[k2 - 1]) {
                                    topSlot = k2;
                                }
                            }
                            if (topSlot <= 0) {
                                if (LevelGame.levelNumber >= 24) {
                                    BubbleCanvas.nextScreen = 3;
                                }
                                else {
                                    LevelGame.loadNextLevel = true;
                                    LevelGame.nextState = 1;
                                }
                            }
                        }
                        else if (lastRow >= this.maxRowReached + 16) {
                            this.maxRowReached = lastRow;
                            addScore(100);
                            final int offset = (lastRow % 6 << 10) / 6;
                            final int baseIndex = lastRow / 6 << 1;
                            final int x = lerp(LevelGame.pathPoints[baseIndex], LevelGame.pathPoints[baseIndex + 2], 0L, 1024L, offset);
                            final int y = lerp(LevelGame.pathPoints[baseIndex + 1], LevelGame.pathPoints[baseIndex + 3], 0L, 1024L, offset);
                            final int slot = this.findFreeLabelSlot();
                            final StringBuffer buffer = this.labelBuffers[slot];
                            buffer.delete(0, buffer.length());
                            this.labelBuffers[slot].append("100");
                            this.labelX[slot] = this.labelPosition(this.labelBuffers[slot].toString(), x, false);
                            this.labelY[slot] = y;
                        }
                    }
                    this.updateEffects();
                    break frame;
                }
                default: {
                    break;
                }
            }
            if (this.pendingEffect != -1 && (this.effectEndTime < LevelGame.elapsedTime || Entity.liveCount <= 1)) {
                this.pendingEffect = -1;
            }
            this.updateEffects();
            this.updateBubbles();
            updateBubbleSprites();
            this.updateBursts();
            this.refreshTarget();
            if (LevelGame.levelNumber >= 0) {
                switch (this.currentState) {
                    case 2: {
                        switch (this.goalType) {
                            case 0: {
                                if (this.targetCount != 0) {
                                    this.progressPercent = this.matchCount * 100 / this.targetCount;
                                    if (this.progressPercent > 100) {
                                        this.progressPercent = 100;
                                    }
                                }
                                if (this.matchCount >= this.targetCount) {
                                    LevelGame.nextState = 3;
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                this.progressPercent = (int)((LevelGame.elapsedTime - LevelGame.levelStartTime) * 100L / this.timeLimit);
                                if (this.progressPercent > 100) {
                                    this.progressPercent = 100;
                                }
                                if (LevelGame.levelStartTime + this.timeLimit <= LevelGame.elapsedTime) {
                                    LevelGame.nextState = 3;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                if (this.shotTarget != 0) {
                                    this.progressPercent = Entity.activeCount * 100 / this.shotTarget;
                                    if (this.progressPercent > 100) {
                                        this.progressPercent = 100;
                                    }
                                }
                                if (Entity.activeCount == this.shotTarget && Entity.liveCount <= 0) {
                                    LevelGame.nextState = 3;
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                if (this.targetScore != this.scoreAtStart) {
                                    this.progressPercent = (int)((BubbleCanvas.score - this.scoreAtStart) * 100L / (this.targetScore - this.scoreAtStart));
                                    if (this.progressPercent > 100) {
                                        this.progressPercent = 100;
                                    }
                                }
                                if (BubbleCanvas.score >= this.targetScore) {
                                    LevelGame.nextState = 3;
                                    break;
                                }
                                break;
                            }
                            default: {
                                if (this.goalCount != 0) {
                                    this.progressPercent = this.comboStreak * 100 / this.goalCount;
                                    if (this.progressPercent > 100) {
                                        this.progressPercent = 100;
                                    }
                                }
                                if (this.comboStreak >= this.goalCount) {
                                    LevelGame.nextState = 3;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
        this.handleInput();
        this.applyStateChange();
    }
    
    static {
        MultiME.classLoaded("z.h");
        LevelGame.sineTable = new int[] { 0, 17, 34, 53, 70, 89, 106, 123, 142, 159, 177, 194, 211, 229, 246, 264, 281, 299, 316, 332, 350, 366, 382, 399, 415, 432, 448, 463, 480, 495, 510, 527, 541, 557, 572, 586, 601, 615, 629, 644, 657, 671, 685, 697, 710, 723, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 894, 903, 912, 919, 927, 934, 942, 949, 955, 961, 967, 973, 978, 984, 988, 993, 997, 1001, 1004, 1007, 1010, 1013, 1015, 1017, 1019, 1020, 1021, 1022, 1022, 1024 };
    }
    
    public static void staticClinitSuperClone() { 
        MultiME.classLoaded("z.h");
        sineTable=new int[]{0,17,34,53,70,89,106,123,142,159,177,194,211,229,246,264,281,299,316,332,350,366,382,399,415,432,448,463,480,495,510,527,541,557,572,586,601,615,629,644,657,671,685,697,710,723,736,748,760,772,784,795,806,817,828,838,848,858,868,877,886,894,903,912,919,927,934,942,949,955,961,967,973,978,984,988,993,997,1001,1004,1007,1010,1013,1015,1017,1019,1020,1021,1022,1022,1024};
    }
    
    public static void staticSuperCleaningRoutine() {
        elapsedTime = 0L;
        levelStartTime = 0L; 
        levelNumber = 0;
        lives = 0;
        pathLength = 0;
        nextState = 0;
        pathPoints = null;
        loadNextLevel = false;
        bubbleList = null; 
        pauseUntil = 0L;
        background = 0;
    }
}
