package app.bubblepop;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;
import multime.misc.PublicKeys;

import z.playw.bubbles.GameMIDlet;

public final class BubbleCanvas extends Canvas
  implements PublicKeys
{
  static
  {
    MultiME.classLoaded("z.m");
    cheatKeys = new int[]{8, 7, 8, 7, 8, 4, 8, 6, 7};
    textInput = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
    firstRun = false;
    screenState = 0;
    nextScreen = 0;
    imageCount = GameMIDlet.palettes.length;
    animRunning = true;
    cheatUnlocked = false;
    cheatChecked = false;
    textScroll = 0;
    teaKey = new int[]{0, 0, 0, 0};
  }

  // key sequence that unlocks the cheat on the main menu
  public static int[] cheatKeys;
  public static MultiTapInput textInput;
  public static boolean needsRedraw;
  public static boolean firstRun;
  public static long score;
  public static int screenState;
  public static int nextScreen;
  public static int selectedItem;
  public static int menuState;
  public static int language;
  public static TextBox activeDialog;
  public static GameMIDlet midlet;
  public static LevelGame level;
  public static boolean running;
  public static boolean invincible;
  public long lastTick;
  public long lastFrame = LevelGame.elapsedTime;
  public static Image wayImage;
  public Image menuBackground;
  public Image splashImage;
  public Image heartImage;
  public Image arrowsImage;
  public Image winImage;
  public Sprite coinSprite;
  public Sprite fishBigSprite;
  public static Image loadingImage;
  public static Image backBuffer;
  public static Image frameTile;
  public static Image menuButtonImage;
  public static Image okCancelImage;
  public static Image bubbleImage;
  public static volatile boolean loading;
  public static boolean forceLoad;
  public static boolean blinkOn;
  public static boolean needsFullRedraw;
  public static String[] menuItems;
  public static String menuTitle;
  public static String message;
  public static String loadingTitle;
  public static String statusText;
  public static String loadingHint;
  public long timer;
  public static Sprite jellyfishSprite;
  public static Sprite algaSprite1;
  public static Sprite algaSprite2;
  public static Sprite algaSprite3;
  public static Sprite algaSprite0;
  public int flyX = -50;
  public int flyY = 177;
  public int velX;
  public int velY;
  public int accelX;
  public int accelY;
  public int lastHit;
  public long prevTime;
  public long frameDelta;
  public static int spriteCount;
  public static int[] spriteTypes;
  public static int[] spritePositions;
  public static Sprite popSprite;
  public static int popPosition;
  public static Image multiColorImage;
  public static Image[] bubbleImages;
  public static int imageCount;
  public static Sprite explosionSprite;
  public static Sprite itemSprite;
  public static Sprite bombSprite;
  public static Sprite fishSprite;
  public static Sprite electricSprite;
  public int frameCounter = 0;
  public int swayOffset = 0;
  public int swayDir = -1;
  public int accum;
  public int frameInterval = 500;
  public int blinkPhase;
  public int aimPopX;
  public int aimPopY;
  public StringBuffer scoreBuffer = new StringBuffer();
  public int logoX;
  public int logoY;
  public int logoWidth;
  public int logoHeight;
  public int logoCenterX;
  public int logoCenterY;
  public int slideOffset;
  public int panelGrowX;
  public int panelGrowY;
  public int logoSlideOut;
  public long slideStep;
  public Image zedImage;
  public Image logoImage;
  public static int totalToLoad;
  public static int loadedCount;
  public static int fishAnim;
  public static int fishX;
  public int animDir = -10;
  public static boolean animRunning;
  public static boolean animDone;
  public static boolean electricActive;
  public byte fishFlip = 0;
  public static long animStart;
  public static boolean soundOn;
  public static boolean transitionDone;
  public int konamiIndex;
  public static boolean cheatUnlocked;
  public static boolean cheatChecked;
  public static int menuMidi;
  public static int gameMidi;
  public int[] waveA = new int[128];
  public int[] waveB = new int[128];
  public int[] waveC = new int[128];
  public int scrollOffset;
  public int scrollMax;
  public static int textScroll;
  public long musicRestartTime;
  public static int[] teaKey;
  public static String enteredName;
  public ScoreEntry[] entries;
  public static int tableType;
  public int entryCount;

  public BubbleCanvas(GameMIDlet gameMIDlet)
  {
    super.setFullScreenMode(true);

    midlet = gameMIDlet;
    updateScreen();
  }

  private static void playMusic(int index, boolean silent)
  {
    if (soundOn)
    {
      stopMusic();
      SoundManager.getInstance().play(index, false);
    }
  }

  static void stopMusic()
  {
    SoundManager.getInstance().stopAll();
  }

  public static final void loadAlgaSprite(int type)
  {
    switch (type)
    {
    case 2:
      if (algaSprite1 == null)
        algaSprite1 = new Sprite(loadBytes("alga1.aej"), null, true, 10000);
      break;
    case 3:
      if (algaSprite2 == null)
        algaSprite2 = new Sprite(loadBytes("alga2.aej"), null, true, 10000);
      break;
    case 4:
      if (algaSprite3 == null)
        algaSprite3 = new Sprite(loadBytes("alga3.aej"), null, true, 10000);
      break;
    case 5:
      if (algaSprite0 == null)
        algaSprite0 = new Sprite(loadBytes("alga0.aej"), null, true, 10000);
      break;
    default:
      break;
    }
    loadedCount += 1;
  }

  public final void hideNotify()
  {
    if ((level != null) && (!loading))
      level.pause();
  }

  public final void showNotify()
  {
    needsRedraw = true;
  }

  public void keyPressed(int keyCode)
  {
    MultiME.globalKeyPressed(this, keyCode);
  }

  public void keyReleased(int keyCode)
  {
    MultiME.globalKeyReleased(this, keyCode);
  }

  private static void drawChain(Graphics graphics, boolean onPath)
  {
    Entity entity = LevelGame.bubbleList;
    while (entity != null)
    {
      entity.draw(graphics, onPath);
      entity = entity.prev;
    }
  }

  private void initWaves()
  {
    waveA[0] = Math.abs(GameMIDlet.random.nextInt() % 128);
    waveB[0] = waveA[0];
    waveC[0] = waveA[0];

    int startB = Math.abs(GameMIDlet.random.nextInt() % 126) + 2;
    int startC = Math.abs(GameMIDlet.random.nextInt() % 126) + 2;

    int endB = startB + (Math.abs(GameMIDlet.random.nextInt() % 128) >> 1) + 1;
    int endC = startC + (Math.abs(GameMIDlet.random.nextInt() % 128) >> 1) + 1;

    for (int i = 1; i < 128; i++)
    {
      waveA[i] = (waveA[(i - 1)] + GameMIDlet.random.nextInt() % 2);
      waveB[i] = -1;
      waveC[i] = -1;
    }

    waveB[startB] = waveA[startB];
    for (int i = startB + 1; i < 128; i++)
    {
      waveB[i] = (waveB[(i - 1)] + GameMIDlet.random.nextInt() % 2);
    }

    waveC[startC] = waveA[startC];
    for (int i = startC + 1; i < 128; i++)
    {
      waveC[i] = (waveC[(i - 1)] + GameMIDlet.random.nextInt() % 2);
    }

    for (int i = endB; i < 128; i++)
      waveB[i] = -1;
    for (int i = endC; i < 128; i++)
      waveC[i] = -1;
  }

  private void drawWaves(Graphics graphics, int color)
  {
    for (int y = 1; y < 128; y++)
    {
      if ((waveA[y] >= 2) && (waveA[y] < 126))
      {
        graphics.setColor(color);
        graphics.drawLine(waveA[y] - 2, y, waveA[y] - 2, y);
        graphics.drawLine(waveA[y] + 2, y, waveA[y] + 2, y);
        graphics.setColor(color);
        graphics.drawLine(waveA[y] - 1, y, waveA[y] - 1, y);
        graphics.drawLine(waveA[y] + 1, y, waveA[y] + 1, y);
        graphics.setColor(16777215);
        graphics.drawLine(waveA[y], y, waveA[y], y);
      }
      if ((waveB[y] >= 2) && (waveB[y] < 126))
      {
        graphics.setColor(color);
        graphics.drawLine(waveB[y] - 2, y, waveB[y] - 2, y);
        graphics.drawLine(waveB[y] + 2, y, waveB[y] + 2, y);
        graphics.setColor(color);
        graphics.drawLine(waveB[y] - 1, y, waveB[y] - 1, y);
        graphics.drawLine(waveB[y] + 1, y, waveB[y] + 1, y);
        graphics.setColor(16777215);
        graphics.drawLine(waveB[y], y, waveB[y], y);
      }
      if ((waveC[y] >= 2) && (waveC[y] < 126))
      {
        graphics.setColor(color);
        graphics.drawLine(waveC[y] - 2, y, waveC[y] - 2, y);
        graphics.drawLine(waveC[y] + 2, y, waveC[y] + 2, y);
        graphics.setColor(color);
        graphics.drawLine(waveC[y] - 1, y, waveC[y] - 1, y);
        graphics.drawLine(waveC[y] + 1, y, waveC[y] + 1, y);
        graphics.setColor(16777215);
        graphics.drawLine(waveC[y], y, waveC[y], y);
      }
    }
  }

  private void checkCheat(int keyCode)
  {
    if ((cheatUnlocked) || (menuState != 0))
      return;

    if (cheatKeys[konamiIndex] == keyCode)
    {
      konamiIndex += 1;
      if (konamiIndex == cheatKeys.length)
      {
        cheatUnlocked = true;
        return;
      }
    }
    else
    {
      konamiIndex = 0;
    }
  }

  private static void drawBursts(Graphics graphics)
  { 
    for (int i = 0; i < level.particles.length; i++)
    {
      if (level.burstKind[i] == -1)
        continue;

      if (level.burstKind[i] == 0)
      {
        int centerX = (int) LevelGame.shiftSigned(level.particles[i][0][0], 10);
        int centerY = (int) LevelGame.shiftSigned(level.particles[i][0][1], 10);

        popSprite.draw(graphics, 0, LevelGame.elapsedTime, centerX - 10, centerY, true);
        popSprite.draw(graphics, 0, LevelGame.elapsedTime, centerX, centerY, true);
        popSprite.draw(graphics, 0, LevelGame.elapsedTime, centerX + 10, centerY, true);
      }

      int[][] particle = level.particles[i];
      for (int j = 0; j < particle.length; j++)
      {
        int[] p = particle[j];

        int ttl = p[4];
        if (ttl > 0)
        {
          int px = (int) LevelGame.shiftSigned(p[0], 10);
          int py = (int) LevelGame.shiftSigned(p[1], 10);

          if ((px <= 0) || (px >= 127) || (py <= 0) || (py >= 114))
            continue;

          switch (level.burstKind[i])
          {
          case 0:
            if (j > 10)
            {
              continue;
            }
            
            int startX = px;
            int startY = py;
            
            int dx = p[2];
            int dy = p[3];
            int length = LevelGame.sqrt((long) (dx * dx + dy * dy));
            
            int steps = 0;
            int colorShift = 24831;
            if (length == 0)
            {
              break;
            }
            for (int k = 0; k < 3; k++)
            {
              if (steps != 30) {
                steps = Math.abs(GameMIDlet.random.nextInt() % (30 - steps));
              }
              colorShift += 12288;
              graphics.setColor(colorShift);
              
              int jitterX;
              do
                jitterX = GameMIDlet.random.nextInt() % 10;
              while (jitterX == 0);
              int jitterY;
              do
                jitterY = GameMIDlet.random.nextInt() % 10;
              while (jitterY == 0);
              
              int endX = startX + steps * dx / length + jitterX;
              int endY = startY + steps * dy / length + jitterY;
              
              graphics.drawLine(startX, startY, endX, endY);
              
              startX = endX;
              startY = endY;
            }
            break;
          default:
            graphics.setColor(LevelGame.lerp(16776960, 16711680, 0L, 500L, 500 - ttl));
            graphics.drawLine(px, py, px + (int) LevelGame.shiftSigned(p[2], 10), py + (int) LevelGame.shiftSigned(p[3], 10));
          }
        }
      }
    }
  }

  private static byte[] loadBytes(String filename)
  {
    byte[] result = null;
    int retry = 0;

    while (retry < 10)
    {
      try
      {
        result = ResourceCache2.getInstance().getBytes(filename);
        break;
      }
      catch (OutOfMemoryError e)
      {
        gcAndSleep();
        retry++;
      }
      catch (IllegalArgumentException e)
      {
        gcAndSleep();
        retry++;
      }
    }

    loadedCount += 1;
    return result;
  }

  private static Image loadImage(String filename)
  {
    Image result = null;
    int retry = 0;

    while (retry < 10)
    {
      try
      {
        result = ResourceCache2.getInstance().getImage(filename);
        break;
      }
      catch (OutOfMemoryError e)
      {
        gcAndSleep();
        retry++;
      }
      catch (IllegalArgumentException e)
      {
        gcAndSleep();
        retry++;
      }
    }

    loadedCount += 1;
    return result;
  }

  private static void gcAndSleep()
  {
    System.gc();
    try
    {
      Thread.sleep(50L);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private void clearScreenResources()
  {
    switch (screenState)
    {
    case 0:
      zedImage = null;
      logoImage = null;
      break;
    case 1:
      menuBackground = null;
      splashImage = null;
      arrowsImage = null;
      menuTitle = null;
      menuItems = null;
      message = null;
      break;
    case 2:
      menuButtonImage = null;
      heartImage = null;
      coinSprite = null;
      jellyfishSprite = null;
      explosionSprite = null;
      bombSprite = null;
      fishSprite = null;
      electricSprite = null;
      bubbleImages = null;
      wayImage = null;
      multiColorImage = null;
      backBuffer = null;
      level = null;
      break;
    case 3:
      loadingImage = null;
      fishBigSprite = null;
      break;
    default:
      break;
    }

    gcAndSleep();
  }

  private static String musicLabel()
  {
    StringBuffer sb = new StringBuffer(GameMIDlet.langStrings[30]).append(" ");
    if (soundOn)
      sb.append(GameMIDlet.langStrings[31]);
    else
      sb.append(GameMIDlet.langStrings[32]);

    return sb.toString();
  }

  private void drawItemsPage(Graphics graphics)
  {
    graphics.setColor(0);
    
    if (needsFullRedraw)
    {
      for (int x = 0; x < 128; x += 2)
        for (int y = 0; y < 128; y += 2)
          graphics.drawLine(x, y, x, y);
      needsFullRedraw = false;
    }
    
    graphics.setClip(0, 0, 128, 128);
    drawPanel(graphics, null, 0, 21, 127, 81, false);
    graphics.setClip(0, 0, 128, 128);
    
    graphics.setColor(14075034);
    graphics.fillRect(107, 41, 5, 41);
    
    graphics.setColor(0);
    int thumbHeight = 41 - scrollMax;
    if (thumbHeight <= 0) thumbHeight = 1;
    graphics.fillRect(108, 41 + 41 * scrollOffset / (scrollMax + 10), 3, thumbHeight);
    
    graphics.setColor(scrollOffset > 0 ? 14075034 : 0);
    graphics.fillRect(106, 36, 7, 1);
    graphics.fillRect(107, 35, 5, 1);
    graphics.fillRect(108, 34, 3, 1);
    graphics.fillRect(109, 33, 1, 1);

    graphics.setColor(scrollOffset < scrollMax ? 14075034 : 0);
    graphics.fillRect(106, 87, 7, 1);
    graphics.fillRect(107, 88, 5, 1);
    graphics.fillRect(108, 89, 3, 1);
    graphics.fillRect(109, 90, 1, 1);
    
    graphics.setClip(9, 26, 109, 71);
    
    StringBuffer sb = new StringBuffer();
    int idx = 0;
    String text = GameMIDlet.langStrings[35];
    int ypos = 26 - scrollOffset;
    
    for (int i = 0; (i < text.length()) && (ypos < 98); i++)
    {
      char c = text.charAt(i);
      if ((c != '~') && (i != text.length() - 1))
      {
        sb.append(c);
      }
      else
      {
        if (!sb.toString().equals("")) {
          if (ypos + 40 > 26)
          {
            int spriteFrame = -1;
            switch (idx)
            {
            case 1:
              spriteFrame = 1;
              break;
            case 2:
              spriteFrame = 2;
              break;
            case 3:
              spriteFrame = 0;
              break;
            case 4:
              spriteFrame = 4;
              break;
            case 5:
              spriteFrame = 3;
              break;
            case 6:
              spriteFrame = 7;
              break;
            case 7:
              spriteFrame = 8;
            }
            
            if (spriteFrame >= 0)
            {
              graphics.drawImage(bubbleImage, 58, ypos, 3);
              itemSprite.drawDirected(graphics, spriteFrame, System.currentTimeMillis(), 58, ypos, (byte)0, true);
            }
            
            GameMIDlet.currentFont.drawText(graphics, sb.toString(), 11, ypos + 12, 95, 55, 3);
          }
          
          idx++;
          ypos += 73;
        }
        sb.delete(0, sb.length());
      }
    }

    graphics.setClip(0, 0, 128, 128);
    drawBackButton(graphics, 126, 115);
  }

  private void drawEntries(Graphics graphics)
  {
    drawPanel(graphics, null, 7, 21, 113, 81, false);
    graphics.setClip(9, 26, 109, 71);
    int ypos = 26 - scrollOffset;

    int lastRank = 0;
    for (int i = 0; (i < entries.length) && (ypos < 98); i++)
    {
      int rank = entries[i].rank;

      // a gap in the ranking is shown as an ellipsis row
      if (rank > lastRank + 1)
      {
        GameMIDlet.currentFont.drawText(graphics, ". . .", 7, ypos + 3, 113, 34, 3);
        ypos += 40;
      }
      lastRank = rank;

      if (ypos + 40 > 26)
      {
        String code = entries[i].code;
        String name = entries[i].name;
        long timestamp = entries[i].timestamp;

        StringBuffer left = new StringBuffer("").append(rank).append(".").append("\n").append(code);
        StringBuffer right = new StringBuffer("").append(name).append("\n").append(timestamp);

        graphics.setColor(GameMIDlet.playerName.toString().equals(name) ? 7843629 : 7178569);
        graphics.fillRect(11, ypos + 2, 45, 36);
        GameMIDlet.currentFont.drawText(graphics, left.toString(), 12, ypos + 3, 43, 34, 6);

        graphics.fillRect(55, ypos + 2, 61, 36);
        GameMIDlet.currentFont.drawText(graphics, right.toString(), 56, ypos + 3, 59, 34, 10);
      }

      ypos += 40;
    }

    graphics.setClip(0, 0, 128, 128);
    
    graphics.setColor(0);
    graphics.fillRect(60, 104, 7, 1);
    graphics.fillRect(61, 105, 5, 1);
    graphics.fillRect(62, 106, 3, 1);
    graphics.fillRect(63, 107, 1, 1);

    graphics.setColor(0);
    graphics.fillRect(60, 19, 7, 1);
    graphics.fillRect(61, 18, 5, 1);
    graphics.fillRect(62, 17, 3, 1);
    graphics.fillRect(63, 16, 1, 1);
  }

  public final void refreshMenu()
  {
    textScroll = 0;
    menuTitle = null;
    menuItems = null;
    needsFullRedraw = true;
    selectedItem = (menuState != 6 ? 0 : language);

    switch (menuState)
    {
    case 0:
      if (soundOn)
      {
        int current = SoundManager.getInstance().nowPlaying();
        if (current != menuMidi)
          playMusic(menuMidi, true);
      }

      konamiIndex = 0;

      Vector items = new Vector();

      items.insertElementAt(GameMIDlet.langStrings[19], items.size());
      
      items.insertElementAt(GameMIDlet.langStrings[22], items.size());
      
      if (Config.soundMenu)
        items.insertElementAt(GameMIDlet.langStrings[23], items.size());
      
      if (Config.onlineMenu)
        items.insertElementAt(GameMIDlet.langStrings[24], items.size());
      
      items.insertElementAt(GameMIDlet.langStrings[25], items.size());
      items.insertElementAt(GameMIDlet.langStrings[29], items.size());
      items.insertElementAt(GameMIDlet.langStrings[2], items.size());
      
      menuItems = new String[items.size()];
      
      for (int i = 0; i < menuItems.length; i++)
        menuItems[i] = ((String)items.elementAt(i));

      break;
    case 1:
      if (LevelGame.levelNumber > -1)
      {
        menuItems = new String[] { GameMIDlet.langStrings[0], GameMIDlet.langStrings[20] };
      }
      else
      {
        if (LevelGame.levelNumber < 0)
          LevelGame.loadNextLevel = true;
        nextScreen = 2;
      }
      break;
    case 2:
      break;
    case 3:
      menuItems = new String[] { musicLabel(), GameMIDlet.langStrings[12] };
      break;
    case 4:
      menuItems = new String[] { GameMIDlet.langStrings[69], GameMIDlet.langStrings[70] };
      break;
    case 5:
      ensurePlayerName(GameMIDlet.playerName, GameMIDlet.highScores, GameMIDlet.currentFont, 6967606);

      if (menuState != 0)
      {
        tableType = 1;
        try
        {
          sendScore(GameMIDlet.playerName, GameMIDlet.highScores, GameMIDlet.currentFont, 6967606);

          menuState = 15;
        }
        catch (Exception e)
        {
          menuState = 0;
        }
      }

      LevelGame.resetProgress();

      LevelGame.loadNextLevel = true;
      
      if (menuState != 15) {
        menuState = 0;
      }
      
      refreshMenu();
  
      break;
    case 6:
      if (!transitionDone)
        menuTitle = GameMIDlet.langStrings[12];
      menuItems = new String[] { GameMIDlet.langStrings[13], 
                                 GameMIDlet.langStrings[14], 
                                 GameMIDlet.langStrings[15], 
                                 GameMIDlet.langStrings[16], 
                                 GameMIDlet.langStrings[17] };
      break;
    case 7:
      int retVal = TextBox.showDialog(GameMIDlet.highScores[16], GameMIDlet.currentFont, 6967606, 1);

      if (retVal == 1)
        try
        {
          openOnlinePage();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

      menuState = 0;
      refreshMenu();
  
      break;
    case 8:
      menuItems = new String[] { GameMIDlet.langStrings[26],
                                 GameMIDlet.langStrings[27],
                                 GameMIDlet.langStrings[28] };
      break;
    case 9:
      TextBox.runDialog(GameMIDlet.langStrings[33], 
                        GameMIDlet.currentFont, 
                        6967606, 0, 118, 64, false);

      menuState = 8;
      refreshMenu();
      
      break;
    case 10:
      TextBox.runDialog(GameMIDlet.langStrings[34], 
                        GameMIDlet.currentFont, 
                        6967606, 0, 118, 64, false);

      menuState = 8;
      refreshMenu();
  
      break;
    case 11:
      scrollOffset = 0;
      scrollMax = 511;
      break;
    case 12:
      message = GameMIDlet.replace(GameMIDlet.langStrings[36], "~", midlet.versionTag);

      TextBox.runDialog(message, GameMIDlet.currentFont, 6967606, 0, 118, 64, false);

      message = null;
      menuState = 0;
      refreshMenu();

      break;
    case 13:
      menuItems = new String[] { GameMIDlet.langStrings[0], 
                                 musicLabel(), 
                                 GameMIDlet.langStrings[25], 
                                 GameMIDlet.langStrings[2] };
      break;
    case 15:
      ensurePlayerName(GameMIDlet.playerName, GameMIDlet.highScores, GameMIDlet.currentFont, 6967606);

      if (menuState != 0)
      {
        tableType = 1;
        try
        {
          downloadTable(GameMIDlet.playerName, GameMIDlet.highScores, GameMIDlet.currentFont, 6967606);

          if (entries != null)
          {
            scrollMax = (40 * (entries.length + entryCount - 2));
            if (scrollMax < 0) {
              scrollMax = 0;
            }
            scrollOffset = 0;
          }
        }
        catch (Exception e)
        {
          menuState = 0;
          refreshMenu();
        }
      }

      break;
    case 16:
      ensurePlayerName(GameMIDlet.playerName, GameMIDlet.highScores, GameMIDlet.currentFont, 6967606);

      if (menuState != 0)
        try
        {
          tableType = 2; 
          downloadTable(GameMIDlet.playerName, GameMIDlet.highScores, GameMIDlet.currentFont, 6967606);

          if (entries != null)
          {
            scrollMax = (40 * (entries.length + entryCount - 2));
            if (scrollMax < 0) {
              scrollMax = 0;
            }
            scrollOffset = 0;
          }
        }
        catch (Exception e)
        {
          menuState = 0;
          refreshMenu();
        }

      break;
    default:
      break;
    }
  }

  private void initLogo()
  {
    zedImage = loadImage("zed.png");
    logoImage = loadImage("logo.png");

    logoX = -13;
    logoY = 29;
    if (logoY < zedImage.getHeight()) {
      logoY = (zedImage.getHeight() + 4);
    }
    logoWidth = 131;
    logoHeight = 79;

    slideOffset = logoWidth << 10;
    slideStep = (slideOffset / 50L);

    logoCenterX = ((127 - logoImage.getWidth()) / 2);
    if (logoCenterX < 0) {
      logoCenterX = 0;
    }
    logoCenterY = (logoY + (logoHeight - logoImage.getHeight()) / 2);

    timer = System.currentTimeMillis();
  }

  public final void loadAssets()
  {
    bubbleImage = loadImage("blueBubble.png");
    okCancelImage = loadImage("okCancel.png");
    frameTile = loadImage("frames.png");
    winImage = loadImage("win.png");
    itemSprite = new Sprite(loadBytes("items.aej"), null, true, 10000);

    loadAlgaSprite(2);
    loadAlgaSprite(4);

    popSprite = new Sprite(loadBytes("pops.aej"), null, true, 10000);

    loadMidis();
  }

  private static void loadMidis()
  {
    menuMidi = SoundManager.getInstance().load("menu.mid");
    gameMidi = SoundManager.getInstance().load("game.mid");
  }

  public static final void awaitLoading()
  {
    textInput.reset();

    loadedCount = totalToLoad;
    statusText = GameMIDlet.langStrings[38];

    // wait for the loading thread, blinking the status text meanwhile
    while (loading) {
      blinkOn = ((System.currentTimeMillis() / 500L & 1) == 1);
    }

    LevelGame.levelStartTime = LevelGame.elapsedTime;
    LevelGame.pauseUntil = -9000L;

    statusText = null;
    loadingImage = null;

    if (level != null)
    {
      level.resume();
      needsRedraw = true;
    }
  }

  public static String formatMessage(int langIndex, int value, String text)
  {
    StringBuffer sb = new StringBuffer();
    String line;
    while ((line = GameMIDlet.langStrings[langIndex]).equals(""))
      langIndex++;

    while (true)
    {
      char c = line.charAt(0);
      if (c == '%')
        break;
      if (c == '$')
      {
        switch (line.charAt(1) - 48)
        {
        case 0:
          sb.append(" ").append(value).append(" "); break;
        case 1:
          sb.append(" ").append(text).append(" ");
        }
      }
      else {
        sb.append(line);
      }
      do {
        langIndex++;
      } while ((line = GameMIDlet.langStrings[langIndex]).equals(""));
    }

    return sb.toString();
  }

  public final void startLoading(int count, boolean isForce)
  {
    textInput.reset();
    loadingImage = null;

    blinkOn = true;
    forceLoad = isForce;
    totalToLoad = count;
    loadedCount = 0;
    loading = true;

    if (GameMIDlet.langStrings != null)
      statusText = GameMIDlet.langStrings[37];

    new MClosure(this).start();
  }

  public final void enterScreen()
  {
    switch (screenState)
    {
    case 0:
      initLogo();
      break;
    case 1:
      startLoading(3, false);

      menuBackground = loadImage("menuBkg.png");
      splashImage = loadImage("splash.png");
      arrowsImage = loadImage("arrows.png");

      awaitLoading();
      refreshMenu();

      break;
    case 2:
      stopMusic();
      
      startLoading(15, false);

      menuButtonImage = loadImage("menuButton.png");
      heartImage = loadImage("heart.png");
      coinSprite = new Sprite(loadBytes("coin.aej"), null, true, 10000);
      jellyfishSprite = new Sprite(loadBytes("jellyfish.aej"), null, true, 10000);
      explosionSprite = new Sprite(loadBytes("explosions.aej"), null, true, 10000);
      bombSprite = new Sprite(loadBytes("bombs.aej"), null, true, 10000);
      fishSprite = new Sprite(loadBytes("fish.aej"), null, true, 10000);
      electricSprite = new Sprite(loadBytes("electric.aej"), null, true, 10000);

      byte[] bubbleData = loadBytes("blueBubble.png");
      wayImage = loadImage("way.png");
      multiColorImage = loadImage("multiColor.png");

      bubbleImages = new Image[imageCount];
      bubbleImages[0] = bubbleImage;

      // every further bubble colour is the blue bubble with its palette swapped
      int colorsTotal = GameMIDlet.palettes[0].length;
      short[][] paletteMap = new short[colorsTotal / 3][4];
      
      for (int i = 1; i < imageCount; i++)
      {
        int index = 0; // index in paletteMap
        for (int j = 0; j < colorsTotal; j += 3, index++)
        {
          paletteMap[index][0] = GameMIDlet.findPaletteIndex(bubbleData, new short[] { GameMIDlet.palettes[0][j], GameMIDlet.palettes[0][(j + 1)], GameMIDlet.palettes[0][(j + 2)] });
          paletteMap[index][1] = GameMIDlet.palettes[i][j];
          paletteMap[index][2] = GameMIDlet.palettes[i][(j + 1)];
          paletteMap[index][3] = GameMIDlet.palettes[i][(j + 2)];
        }
        
        byte[] newBubbles = GameMIDlet.recolor(bubbleData, paletteMap);
        if (newBubbles != null)
          bubbleImages[i] = Image.createImage(newBubbles, 0, newBubbles.length);
      }

      backBuffer = Image.createImage(128, 128);
      needsRedraw = true;
      awaitLoading();

      level = new LevelGame();
      break;
    case 3:
      fishBigSprite = new Sprite(loadBytes("pifBigFish.aej"), null, true, 10000);
      timer = (System.currentTimeMillis() + 5000L);
      loadingImage = null;
      break;
    default:
      break;
    }
  }

  private static void drawBackground(Graphics graphics)
  {
    loadingImage = loadImage((new StringBuffer("").append(LevelGame.background + 1).append(".png")).toString());
    graphics.drawImage(loadingImage, 0, 0, 20);
    loadingImage = null;
  }

  public static void drawFrame(Graphics graphics)
  {
    drawBackground(graphics);
    graphics.setColor(3812638);
    graphics.drawRect(0, 114, 128, 1);
    graphics.setColor(16773526);
    graphics.drawRect(0, 115, 128, 1);
    graphics.setColor(10845522);
    graphics.fillRect(0, 116, 128, 11);
    graphics.drawImage(menuButtonImage, 121, 120, 20);
  }

  private void drawLives(Graphics graphics)
  {
    scoreBuffer.delete(0, scoreBuffer.length());
    scoreBuffer.append("x");
    scoreBuffer.append(LevelGame.lives);

    GameMIDlet.currentFont.drawString(graphics, scoreBuffer.toString(), 18, 117, 20);
  }

  private void drawHeartBlink(Graphics graphics)
  {
    if (LevelGame.elapsedTime - lastFrame >= frameInterval)
    {
      lastFrame = LevelGame.elapsedTime;
      blinkPhase = (blinkPhase + 1 & 0x1);
    }

    graphics.setClip(4, 117, 11, 9);

    if (blinkPhase == 0)
      graphics.drawImage(heartImage, 4, 117, 20);
    else
      graphics.drawImage(heartImage, -7, 117, 20);
  }

  private void resetFlyer()
  {
    flyY = 147;
    flyX = (64 + GameMIDlet.random.nextInt() % 64);

    accelX = (flyX < 64 ? 2048 : -2048);
    accelY = -4096;
  }

  private void drawFlyer(Graphics graphics)
  {
    if ((flyX >= -50) && (flyX <= 177) && (flyY >= -50) && (flyY <= 177))
    {
      int flip = 0;
      if (accelX > 0) {
        flip = 1;
      }
      graphics.setClip(0, 0, 128, 114);
      int hit = jellyfishSprite.drawDirected(graphics, 0, System.currentTimeMillis(), flyX, flyY, (byte)flip, true);

      if ((hit == 1) && (hit != lastHit))
      {
        velX = accelX;
        velY = accelY;
      }
      lastHit = hit;

      flyX = (int)(flyX + LevelGame.shiftSigned(velX, 10));
      flyY = (int)(flyY + LevelGame.shiftSigned(velY, 10));

      if (accelX > 0) {
        velX = (int)(velX - frameDelta);
      } else {
        velX = (int)(velX + frameDelta);
      }
      velY = (int)(velY + 4L * frameDelta);
    }
    else if (GameMIDlet.random.nextInt() % 1000 >= 990)
    {
      resetFlyer();
    }
  }

  private void drawSprites(Graphics graphics)
  {
    for (int i = 0; i < spriteCount; i++)
    {
      int x = spritePositions[(i * 2)];
      int y = spritePositions[(i * 2 + 1)];
      Sprite sprite;

      switch (spriteTypes[i])
      {
      case 2:
        sprite = algaSprite1;
        break;
      case 3:
        sprite = algaSprite2;
        break;
      case 4:
        sprite = algaSprite3;
        break;
      case 5:
        sprite = algaSprite0;
        break;
      default: 
        continue;
      }

      sprite.draw(graphics, 0, LevelGame.elapsedTime, x, y, true);
    }

    // coins blink during their last five seconds
    for (int i = 0; i < level.pointCount; i++)
      if ((level.targetCooldowns[i] >= LevelGame.elapsedTime) && ((level.targetCooldowns[i] - 5000L >= LevelGame.elapsedTime) || ((System.currentTimeMillis() / 500L & 1L) == 1L)))
      {
        int x = level.targetPoints[(i * 2)];
        int y = level.targetPoints[(i * 2 + 1)];

        coinSprite.draw(graphics, 0, LevelGame.elapsedTime, x, y, true);
      }
  }

  public static final void setFishAnim(int anim)
  {
    fishAnim = anim;
    animStart = System.currentTimeMillis();
  }

  private void drawFish(Graphics graphics)
  {
    int fishY = LevelGame.pathPoints[LevelGame.pathPoints.length - 1];
    int x;
    switch (fishAnim)
    {
    case 0:
    {
      x = (int) LevelGame.shiftSigned(fishX, 10);
      int bob = (int) LevelGame.shiftSigned(4 * LevelGame.sin((int) (System.currentTimeMillis() * 360L / 3000L) % 360), 10);
      fishY += bob;
      if (GameMIDlet.random.nextInt() % 10 >= 8 && bob == 0)
      {
        setFishAnim(3);
        animRunning = false;
      }
      break;
    }
    case 4:
    {
      int targetX = LevelGame.pathPoints[LevelGame.pathPoints.length - 2];
      int oldX = (int) LevelGame.shiftSigned(fishX, 10);
      fishX = (int) (fishX + animDir * frameDelta);
      x = (int) LevelGame.shiftSigned(fishX, 10);
      fishY = (int) (fishY + LevelGame.shiftSigned(4 * LevelGame.sin((int) (System.currentTimeMillis() * 360L / 3000L) % 360), 10));
      if (!electricActive && ((oldX < targetX && x >= targetX) || (oldX > targetX && x <= targetX)))
      {
        x = targetX;
        fishX = targetX << 10;
        setFishAnim(1);
        animDone = true;
        animRunning = false;
        if (animDir > 0)
          fishFlip = 1;
        else
          fishFlip = 0;
        break;
      }
      if (x > targetX + 2)
      {
        x = targetX + 2;
        fishX = x << 10;
        setFishAnim(2);
        fishFlip = 1;
        animRunning = false;
        break;
      }
      if (x < targetX - 2)
      {
        x = targetX - 2;
        fishX = x << 10;
        setFishAnim(2);
        fishFlip = 0;
        animRunning = false;
        break;
      }
      if (animDir > 0)
        fishFlip = 1;
      else
        fishFlip = 0;
      animRunning = true;
      break;
    }
    default:
      x = (int) LevelGame.shiftSigned(fishX, 10);
      break;
    }

    if (fishSprite.drawDirected(graphics, fishAnim, System.currentTimeMillis() - animStart, x, fishY, fishFlip, animRunning) == -1)
    {
      switch (fishAnim)
      {
      case 1:
        if (animDone)
        {
          animRunning = true;
          setFishAnim(0);
          animDone = false;
          break;
        }
        // falls through
      case 2:
        animDir = -animDir;
        if (animDir > 0)
          fishFlip = 1;
        else
          fishFlip = 0;
        animRunning = true;
        setFishAnim(4);
        break;
      case 3:
        animRunning = true;
        setFishAnim(0);
        break;
      default:
        break;
      }
    }

    if (electricActive)
      electricSprite.drawDirected(graphics, 0, System.currentTimeMillis(), x, fishY, fishFlip, true);
  }

  private static void drawPopups(Graphics graphics)
  {
    graphics.setClip(0, 0, 128, 128);
    if (level.messageY > 0)
      GameMIDlet.currentFont.drawText(graphics, level.messageText, level.messageX, level.messageY, level.maxLabelWidth, 128, 17);

    for (int i = 0; i < 5; i++)
    {
      int x = level.labelX[i];
      int y = level.labelY[i];
      if (y > 0)
      {
        popSprite.draw(graphics, 0, LevelGame.elapsedTime, x, y + 7, true);
        if (y > 32 || (128 / y & 1) == 1)
          GameMIDlet.currentFont.drawString(graphics, level.labelBuffers[i].toString(), x, y, 33);
      }
    }

    if (level.comboY > 0)
    {
      popSprite.draw(graphics, 0, LevelGame.elapsedTime, level.comboX, level.comboY + 7, true);
      GameMIDlet.currentFont.drawString(graphics, level.comboBuffer.toString(), level.comboX, level.comboY, 33);
    }
  }

  private void drawHud(Graphics graphics)
  {
    graphics.setClip(0, 0, 128, 128);
    graphics.drawImage(backBuffer, 0, 0, 20);
    needsRedraw = false;
    scoreBuffer.delete(0, scoreBuffer.length());

    // score is padded with leading zeros to six digits
    int divisor = 100000;
    if (score == 0L)
    {
      scoreBuffer.append("000000");
    }
    else
    {
      while (score / divisor == 0L)
      {
        divisor /= 10;
        scoreBuffer.append("0");
      }
      scoreBuffer.append(score);
    }

    GameMIDlet.currentFont.drawString(graphics, scoreBuffer.toString(), 70, 117, 20);
    Entity.drawBubble(graphics, 40, 121, level.nextColor);
    drawLives(graphics);
    drawHeartBlink(graphics);
    graphics.setClip(0, 0, 128, 114);
  }

  private void updateLogo()
  {
    if (logoY + 5 - (panelGrowY >> 10) > 0)
    {
      if (slideOffset > 0)
      {
        slideOffset = (int) (slideOffset - slideStep);
        if (slideOffset < 0)
        {
          slideOffset = 0;
          return;
        }
      }
      else if (System.currentTimeMillis() - timer > 2000L)
      {
        if (logoWidth + logoX + (panelGrowX >> 10) < 138)
        {
          panelGrowX = (int) (panelGrowX + (slideStep >> 1));
          return;
        }
        panelGrowY = (int) (panelGrowY + (slideStep >> 1));
        return;
      }
    }
    else
    {
      logoSlideOut = (int) (logoSlideOut + (slideStep << 1));
      if (logoCenterX - (slideOffset >> 10) + (logoSlideOut >> 10) > 128)
      {
        nextScreen = 1;
        if (firstRun)
        {
          firstRun = false;
          language = 0;
          menuState = 6;
        }
        else
        {
          transitionDone = true;
          menuState = 17;
        }
      }
    }
  }

  public static void drawOkButton(Graphics graphics, int x, int y)
  {
    graphics.setClip(x, y, 10, 10);
    graphics.drawImage(okCancelImage, x, y, 20);
  }

  public static void drawBackButton(Graphics graphics, int x, int y)
  {
    graphics.setClip(x - 10, y, 10, 10);
    graphics.drawImage(okCancelImage, x - 10 - 19, y, 20);
  }

  public static void drawCancelButton(Graphics graphics, int x, int y)
  {
    graphics.setClip(x - 10, y, 10, 10);
    graphics.drawImage(okCancelImage, x - 10 - 10 + 1, y, 20);
  }

  private void drawArrows(Graphics graphics)
  {
    boolean shifted = (System.currentTimeMillis() / 350L & 1L) == 1L;
    int leftX = 12;
    if (shifted)
      leftX -= 3;
    graphics.setClip(leftX, 114, 9, 8);
    graphics.drawImage(arrowsImage, leftX, 114, 20);

    int rightX = 107;
    if (shifted)
      rightX += 3;
    graphics.setClip(rightX, 114, 9, 8);
    graphics.drawImage(arrowsImage, rightX - 9, 114, 20);
  }

  public static final void drawPanel(Graphics graphics, String text, int x, int y, int width, int height, boolean scroll)
  {
    int right = x + width;
    int bottom = y + height;
    graphics.setClip(x, y, width, height);
    graphics.setColor(10845522);
    graphics.fillRect(x, y, width, height);

    // top and bottom border tiles
    for (int tx = x; tx < right; tx += 17)
    {
      graphics.clipRect(tx, y, 17, 4);
      graphics.drawImage(frameTile, tx, y, 20);
      graphics.setClip(x, y, width, height);
      int ty = y + height - 4;
      graphics.clipRect(tx, ty, 17, 4);
      graphics.drawImage(frameTile, tx, ty, 20);
      graphics.setClip(x, y, width, height);
    }

    // left and right border tiles
    for (int ty = y - 5; ty < bottom; ty += 17)
    {
      graphics.clipRect(x, ty, 4, 17);
      graphics.drawImage(frameTile, x - 17, ty, 20);
      graphics.setClip(x, y, width, height);
      int tx = x + width - 4;
      graphics.clipRect(tx, ty, 4, 17);
      graphics.drawImage(frameTile, tx - 17, ty, 20);
      graphics.setClip(x, y, width, height);
    }

    // corners
    graphics.setClip(x, y, 9, 10);
    graphics.drawImage(frameTile, x - 8, y - 3, 20);
    int cornerX = right - 9;
    graphics.setClip(cornerX, y, 9, 10);
    graphics.drawImage(frameTile, cornerX, y - 3, 20);
    int cornerY = bottom - 10;
    graphics.setClip(x, cornerY, 9, 10);
    graphics.drawImage(frameTile, x - 8, cornerY - 13, 20);
    int cornerX2 = right - 9;
    graphics.setClip(cornerX2, cornerY, 9, 10);
    graphics.drawImage(frameTile, cornerX2, cornerY - 13, 20);

    if (text != null)
    {
      if (scroll)
      {
        x += 5;
        width -= 10;
        short[][] metrics = GameMIDlet.currentFont.measure(text.toCharArray(), Integer.MAX_VALUE);
        short textWidth = metrics[0][2];

        // text wider than the panel scrolls as a marquee
        if (textWidth > width - 4)
        {
          int textY = y + (2 + (GameMIDlet.currentFont.lineHeight >> 1));
          int loopWidth = textWidth + GameMIDlet.currentFont.measure(" - ".toCharArray(), 128)[0][2];
          graphics.setClip(x, textY, width, height);
          int offset = (int) LevelGame.shiftSigned(textScroll, 10);
          if (offset < 80)
            offset = 0;
          else
            offset -= 80;
          int textX = x - offset % loopWidth;
          GameMIDlet.currentFont.drawString(graphics, text, textX, textY, 20);
          GameMIDlet.currentFont.drawString(graphics, new StringBuffer().append(" - ").append(text).toString(), textX + metrics[0][2], textY, 20);
          graphics.setClip(0, 0, 128, 128);
          return;
        }
        graphics.setClip(0, 0, 128, 128);
        GameMIDlet.currentFont.drawText(graphics, text, x + 2, y + 2, width - 4, height - 4, 3);
      }
      else
      {
        graphics.setClip(0, 0, 128, 128);
        GameMIDlet.currentFont.drawText(graphics, text, x + 2, y + 2, width - 4, height - 4, 3);
      }
    }
  }

  private void drawGameMenu(Graphics graphics)
  {
    if (needsFullRedraw)
    {
      drawGame(graphics);
      graphics.setClip(0, 0, 128, 128);
      for (int x = 0; x < 127; x += 2)
        for (int y = 0; y < 127; y += 2)
          graphics.drawLine(x, y, x, y);
      needsFullRedraw = false;
    }

    switch (menuState)
    {
    case 9:
    case 10:
      return;
    case 11:
      drawItemsPage(graphics);
      return;
    default:
      graphics.setClip(0, 0, 128, 128);
      if (menuItems != null)
      {
        int panelHeight = menuItems.length * 18 + 10;
        drawPanel(graphics, null, 21, 31, 85, panelHeight, false);
        graphics.setClip(21, 31, 85, panelHeight);
        int itemY = 36;
        for (int i = 0; i < menuItems.length; i++)
        {
          GameMIDlet.currentFont.drawText(graphics, menuItems[i], 21, itemY, 85, 18, 3);
          if (i == selectedItem)
          {
            graphics.setColor(14075034);
            graphics.drawLine(26, itemY + 5, 101, itemY + 5);
            graphics.drawLine(26, itemY + GameMIDlet.currentFont.lineHeight + 5, 101, itemY + GameMIDlet.currentFont.lineHeight + 5);
          }
          itemY += 18;
        }
      }
      drawOkButton(graphics, 1, 115);
      drawCancelButton(graphics, 126, 115);
      return;
    }
  }

  private void drawMainMenu(Graphics graphics)
  {
    graphics.drawImage(menuBackground, 0, 0, 20);
    graphics.drawImage(splashImage, 5, 3, 20);
    graphics.setClip(0, 0, 128, 128);
    algaSprite1.draw(graphics, 0, System.currentTimeMillis(), 13, 132, true);
    algaSprite3.draw(graphics, 0, System.currentTimeMillis(), 106, 129, true);
    if (menuTitle != null)
      drawPanel(graphics, menuTitle, 21, 1, 85, 20, true);
    graphics.setClip(0, 0, 128, 128);
    if (menuItems != null && selectedItem >= 0 && selectedItem < menuItems.length)
    {
      drawPanel(graphics, menuItems[selectedItem], 21, 107, 85, 20, true);
      drawArrows(graphics);
    }

    switch (menuState)
    {
    case 0:
      drawOkButton(graphics, 1, 115);
      return;
    case 15:
    case 16:
      drawBackButton(graphics, 126, 115);
      return;
    default:
      drawOkButton(graphics, 1, 115);
      drawCancelButton(graphics, 126, 115);
      return;
    }
  }

  private void drawMenuScreen(Graphics graphics)
  {
    switch (menuState)
    {
    case 2:
      drawMainMenu(graphics);
      drawPanel(graphics, GameMIDlet.langStrings[21], 6, 36, 115, 66, false);
      return;
    case 6:
      if (!transitionDone)
      {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        int itemHeight = 127 / (menuItems.length + 2);
        if (menuTitle != null)
          GameMIDlet.currentFont.drawText(graphics, menuTitle, 0, 0, 128, 40, 3);
        int firstY = 256 / (menuItems.length + 2);
        if (menuItems != null)
        {
          int itemY = firstY;
          for (int i = 0; i < menuItems.length; i++)
          {
            if (selectedItem == i)
            {
              graphics.setColor(255);
              graphics.fillRect(0, itemY, 128, itemHeight);
            }
            GameMIDlet.currentFont.drawText(graphics, menuItems[i], 0, itemY, 128, itemHeight + 5, 3);
            itemY += itemHeight;
          }
        }
        drawOkButton(graphics, 1, 115);
        return;
      }
      break;
    case 9:
    case 10:
    case 12:
      return;
    case 11:
      drawItemsPage(graphics);
      return;
    case 15:
    case 16:
      drawMainMenu(graphics);
      if (entries != null)
        drawEntries(graphics);
      return;
    case 17:
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 128);
      GameMIDlet.currentFont.drawText(graphics, GameMIDlet.langStrings[18], 0, 0, 128, 128, 3);
      GameMIDlet.currentFont.drawString(graphics, GameMIDlet.langStrings[31], 2, 108, 20);
      GameMIDlet.currentFont.drawString(graphics, GameMIDlet.langStrings[32], 126, 108, 24);
      return;
    default:
      break;
    }
    drawMainMenu(graphics);
  }

  private void drawMultiColorBar(Graphics graphics)
  {
    int fillHeight = level.progressPercent * multiColorImage.getHeight() / 100;
    int halfWidth = multiColorImage.getWidth() >> 1;
    int halfHeight = multiColorImage.getHeight() >> 1;
    graphics.setClip(0, 0, 128, 128);
    Entity.drawBubble(graphics, 55 + halfWidth, 117 + halfHeight, GameMIDlet.palettes.length - 1);
    graphics.setClip(54, 116, multiColorImage.getWidth() + 2, fillHeight + 2);
    Entity.drawBubble(graphics, 55 + halfWidth, 117 + halfHeight, -1);
    graphics.setClip(0, 0, 128, 128);
  }

  private void drawGame(Graphics graphics)
  {
    switch (level.currentState)
    {
    case 3:
      drawHud(graphics);
      drawSprites(graphics);
      drawFish(graphics);
      drawChain(graphics, true);
      drawMultiColorBar(graphics);
      if (LevelGame.bubbleList == null)
      {
        for (int i = 0; i < level.rowMarkers.length; i++)
        {
          int order = level.rowMarkers[i];
          if (order < LevelGame.pathLength)
          {
            int t = (order % 6 << 10) / 6;
            int point = order / 6 << 1;
            int ex = LevelGame.lerp(LevelGame.pathPoints[point], LevelGame.pathPoints[point + 2], 0L, 1024L, t);
            int ey = LevelGame.lerp(LevelGame.pathPoints[point + 1], LevelGame.pathPoints[point + 3], 0L, 1024L, t);
            explosionSprite.drawDirected(graphics, 0, LevelGame.elapsedTime, ex, ey, (byte) 0, true);
          }
        }
      }
      drawPopups(graphics);
      if ((System.currentTimeMillis() / 500L & 1L) == 1L)
      {
        GameMIDlet.currentFont.drawText(graphics, GameMIDlet.langStrings[11], 10, 50, 108, 36, 3);
        return;
      }
      break;
    case 4:
      drawHud(graphics);
      drawSprites(graphics);
      drawFish(graphics);
      drawChain(graphics, false);
      if (LevelGame.lives <= 1)
      {
        GameMIDlet.currentFont.drawText(graphics, GameMIDlet.langStrings[10], 10, 50, 108, 36, 3);
        return;
      }
      break;
    default:
      if (LevelGame.levelNumber >= 0)
      {
        int shakeX = 0;
        int shakeY = 0;
        if (level.stageDeadline >= LevelGame.elapsedTime)
        {
          needsRedraw = true;
          shakeX = GameMIDlet.random.nextInt() % 3;
          shakeY = GameMIDlet.random.nextInt() % 3;
          graphics.translate(shakeX, shakeY);
        }
        if (needsRedraw)
        {
          drawHud(graphics);
        }
        else
        {
          drawHeartBlink(graphics);
          graphics.setClip(0, 0, 128, 114);
          graphics.drawImage(backBuffer, 0, 0, 20);
        }
        drawMultiColorBar(graphics);

        if (++frameCounter >= 3)
        {
          swayOffset += swayDir;
          if (swayOffset >= 5)
          {
            swayDir = -1;
            swayOffset--;
          }
          else if (swayOffset < 0)
          {
            swayDir = 1;
            swayOffset += 2;
          }
          frameCounter = 0;
        }

        // path markers sway back and forth through five frames
        int step = -swayDir;
        int offset = swayOffset;
        for (int i = 0; i < LevelGame.pathPoints.length; i += 2)
        {
          int px = LevelGame.pathPoints[i] - 4;
          int py = LevelGame.pathPoints[i + 1] - 6;
          graphics.clipRect(px, py, 9, 12);
          if ((offset += step) >= 5)
          {
            step = -1;
            offset--;
          }
          else if (offset < 0)
          {
            step = 1;
            offset += 2;
          }
          graphics.drawImage(wayImage, px - 9 * offset, py, 20);
          graphics.setClip(0, 0, 128, 114);
        }
        graphics.setClip(0, 0, 128, 114);
        drawSprites(graphics);
        drawFlyer(graphics);
        drawFish(graphics);
        drawChain(graphics, true);
        Entity.drawBubble(graphics, level.shooterX, level.shooterY, level.nextColor);
        popSprite.draw(graphics, 0, LevelGame.elapsedTime, aimPopX, aimPopY, true);
        if (Math.abs(level.shooterX - aimPopX) > 15 || level.shooterY - aimPopY > 15)
        {
          aimPopX = level.shooterX;
          aimPopY = level.shooterY - 10;
        }
        drawBursts(graphics);
        if (LevelGame.pauseUntil >= LevelGame.elapsedTime)
        {
          initWaves();
          drawWaves(graphics, level.dropColor);
        }
        drawPopups(graphics);
        if (shakeX == 0 && shakeY == 0)
          break;
        graphics.translate(-shakeX, -shakeY);
      }
      break;
    }
  }

  private void drawLogo(Graphics graphics)
  {
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(-6697984);
    graphics.fillRect(0, 0, 128, 128);
    int zedY = 0;
    if (logoY + 5 - (panelGrowY >> 10) < zedImage.getHeight())
      zedY = logoY + 5 - (panelGrowY >> 10) - zedImage.getHeight();
    graphics.drawImage(zedImage, logoCenterX - (slideOffset >> 10) + (logoSlideOut >> 10), zedY, 20);
    graphics.setColor(-16777216);
    graphics.fillRoundRect(logoX - (slideOffset >> 10), logoY + 5 - (panelGrowY >> 10), logoWidth + (panelGrowX >> 10), logoHeight + (panelGrowY >> 10 << 1), 19, 19);
    graphics.drawImage(logoImage, logoCenterX - (slideOffset >> 10) + (logoSlideOut >> 10), logoCenterY, 0);
  }

  private static void drawProgressBar(Graphics graphics)
  {
    int width = loadedCount >= totalToLoad ? 84 : 84 * loadedCount / totalToLoad;
    graphics.setColor(65280);
    graphics.fillRect(22, 124, width, 2);
  }

  private void drawLoadingScreen(Graphics graphics)
  {
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(28354);
    graphics.fillRect(0, 0, 128, 128);
    if (loadingImage == null)
      loadingImage = loadImage("3.png");
    if (loadingImage != null)
      graphics.drawImage(loadingImage, 0, 127, 36);
    if (loadingTitle != null)
    {
      graphics.setClip(0, 0, 128, 128);
      GameMIDlet.currentFont.drawText(graphics, loadingTitle, 21, 38, 85, 20, 3);
    }
    if (winImage != null)
    {
      graphics.setClip(80, 4, 36, 34);
      graphics.drawImage(winImage, 34, 4, 20);
      graphics.setClip(13, 6, 18, 15);
      graphics.drawImage(winImage, -15, 6, 20);
      graphics.setClip(2, 111, 18, 15);
      graphics.drawImage(winImage, -26, 111, 20);
      graphics.setClip(51, 14, 18, 16);
      graphics.drawImage(winImage, 23, -1, 20);
      graphics.setClip(108, 110, 18, 16);
      graphics.drawImage(winImage, 80, 95, 20);
      graphics.setClip(8, 35, 28, 9);
      graphics.drawImage(winImage, 8, 10, 20);
      graphics.setClip(36, 35, 28, 9);
      graphics.drawImage(winImage, 36, 10, 20);
      graphics.setClip(64, 35, 28, 9);
      graphics.drawImage(winImage, 64, 27, 20);
      graphics.setClip(93, 35, 28, 9);
      graphics.drawImage(winImage, 93, 27, 20);
      graphics.setClip(7, 94, 28, 9);
      graphics.drawImage(winImage, 7, 77, 20);
      graphics.setClip(35, 94, 28, 9);
      graphics.drawImage(winImage, 35, 77, 20);
      graphics.setClip(64, 94, 28, 9);
      graphics.drawImage(winImage, 64, 94, 20);
      graphics.setClip(92, 94, 28, 9);
      graphics.drawImage(winImage, 92, 94, 20);
    }
    graphics.setClip(0, 0, 128, 128);
    if (popSprite != null)
    {
      int popY = (int) LevelGame.shiftSigned(popPosition, 10);
      if (popY <= 0)
      {
        popPosition = 520192;
        popY = 508;
      }
      popSprite.draw(graphics, 0, System.currentTimeMillis(), 64, popY, true);
    }
    graphics.setClip(0, 0, 128, 128);
    drawProgressBar(graphics);
    if (loadingHint != null)
      GameMIDlet.currentFont.drawText(graphics, loadingHint, 21, 56, 85, 36, 3);
    if (statusText != null && blinkOn)
      GameMIDlet.currentFont.drawText(graphics, statusText, 21, 100, 85, 40, 3);
  }

  private void drawEndScreen(Graphics graphics)
  {
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(28354);
    graphics.fillRect(0, 0, 127, 127);
    if (loadingImage == null)
      loadingImage = loadImage("3.png");
    graphics.drawImage(loadingImage, 0, 127, 36);
    graphics.setClip(10, 56, 36, 34);
    graphics.drawImage(winImage, -36, 56, 20);
    graphics.setClip(84, 55, 36, 34);
    graphics.drawImage(winImage, 38, 55, 20);
    graphics.setClip(48, 59, 18, 15);
    graphics.drawImage(winImage, 20, 59, 20);
    graphics.setClip(106, 99, 18, 15);
    graphics.drawImage(winImage, 78, 99, 20);
    graphics.setClip(69, 73, 18, 16);
    graphics.drawImage(winImage, 41, 58, 20);
    graphics.setClip(10, 104, 18, 16);
    graphics.drawImage(winImage, -18, 89, 20);
    graphics.setClip(0, 0, 128, 128);
    fishBigSprite.draw(graphics, 0, System.currentTimeMillis(), 29, 86, true);
    graphics.setClip(0, 0, 128, 128);
    GameMIDlet.currentFont.drawText(graphics, GameMIDlet.langStrings[68], 10, 10, 108, 38, 3);
  }

  public final void paint(Graphics graphics)
  {
    if (loading)
    {
      drawLoadingScreen(graphics);
      return;
    }
    if (activeDialog != null)
    {
      activeDialog.paint(graphics);
      return;
    }
    frameDelta = System.currentTimeMillis() - prevTime;
    prevTime = System.currentTimeMillis();
    switch (screenState)
    {
    case 0:
      drawLogo(graphics);
      return;
    case 1:
      drawMenuScreen(graphics);
      return;
    case 2:
      if (!level.paused)
      {
        drawGame(graphics);
        return;
      }
      drawGameMenu(graphics);
      return;
    case 3:
      drawEndScreen(graphics);
      break;
    default:
      break;
    }
  }

  public static final void setLanguage(int langCode)
  {
    language = langCode;
    String scoresFile;
    switch (langCode)
    {
    case 0:
      GameMIDlet.langStrings = GameMIDlet.loadStrings("langen.dat");
      scoresFile = "HighScoresen.dat";
      break;
    case 1:
      GameMIDlet.langStrings = GameMIDlet.loadStrings("langes.dat");
      scoresFile = "HighScoreses.dat";
      break;
    case 2:
      GameMIDlet.langStrings = GameMIDlet.loadStrings("langde.dat");
      scoresFile = "HighScoresde.dat";
      break;
    case 3:
      GameMIDlet.langStrings = GameMIDlet.loadStrings("langit.dat");
      scoresFile = "HighScoresit.dat";
      break;
    default:
      GameMIDlet.langStrings = GameMIDlet.loadStrings("langfr.dat");
      scoresFile = "HighScoresfr.dat";
      break;
    }
    GameMIDlet.highScores = GameMIDlet.loadStrings(scoresFile);
  }

  public final void processInput()
  {
    while (textInput.pending)
    {
      char key = textInput.nextKey();
      if (textInput.eventType != 0)
        continue;

      if (loading)
      {
        if (loadedCount >= totalToLoad)
        {
          loading = false;
          textInput.reset();
        }
        continue;
      }
      if (activeDialog != null)
      {
        activeDialog.keyPressed(key);
        continue;
      }

      int nextState;
      switch (screenState)
      {
      case 0:
        nextScreen = 1;
        if (firstRun)
        {
          firstRun = false;
          language = 0;
          menuState = 6;
          continue;
        }
        transitionDone = true;
        nextState = 17;
        break;
      case 1:
        if (menuState == 0)
          checkCheat(key - 48);
        switch (key)
        {
        case '\0':
        case '\u0002':
        case '5':
          if (menuState == 17)
          {
            soundOn = true;
            transitionDone = true;
            menuState = 0;
            break;
          }
          selectMenuItem();
          continue;
        case '\u0001':
          if (menuState == 17)
          {
            soundOn = false;
            transitionDone = true;
            menuState = 0;
            break;
          }
          if (menuState != 0)
          {
            menuState = 0;
            break;
          }
          continue;
        case '\u0003':
        case '4':
          if (menuItems != null && menuItems.length > 1)
          {
            textScroll = 0;
            selectedItem = (selectedItem - 1 + menuItems.length) % menuItems.length;
            if (menuState == 6)
            {
              setLanguage(selectedItem);
              break;
            }
          }
          continue;
        case '\u0004':
        case '6':
          if (menuItems != null && menuItems.length > 1)
          {
            textScroll = 0;
            selectedItem = (selectedItem + 1) % menuItems.length;
            if (menuState == 6)
            {
              setLanguage(selectedItem);
              break;
            }
          }
          continue;
        case '\u0005':
        case '2':
          if (menuState != 15 && menuState != 16 && menuState != 11)
          {
            if (!transitionDone && menuState == 6)
            {
              selectedItem = (selectedItem - 1 + menuItems.length) % menuItems.length;
              setLanguage(selectedItem);
              break;
            }
            continue;
          }
          scrollOffset -= 10;
          if (scrollOffset < 0)
            scrollOffset = 0;
          continue;
        case '\u0006':
        case '8':
          if (menuState != 15 && menuState != 16 && menuState != 11)
          {
            if (!transitionDone && menuState == 6)
            {
              selectedItem = (selectedItem + 1) % menuItems.length;
              setLanguage(selectedItem);
              break;
            }
            continue;
          }
          scrollOffset += 10;
          if (scrollOffset > scrollMax)
            scrollOffset = scrollMax;
          continue;
        default:
          continue;
        }
        refreshMenu();
        continue;
      default:
        switch (key)
        {
        case '\0':
        case '\u0002':
        case '5':
          selectMenuItem();
          continue;
        case '\u0001':
          switch (menuState)
          {
          case 11:
            nextState = 8;
            break;
          case 13:
            level.resume();
            needsRedraw = true;
            continue;
          default:
            nextState = 13;
            break;
          }
          break;
        case '\u0005':
        case '2':
          if (menuItems != null)
            selectedItem = (selectedItem - 1 + menuItems.length) % menuItems.length;
          if (menuState == 11)
          {
            scrollOffset -= 10;
            if (scrollOffset < 0)
              scrollOffset = 0;
          }
          continue;
        case '\u0006':
        case '8':
          if (menuItems != null)
            selectedItem = (selectedItem + 1) % menuItems.length;
          if (menuState == 11)
          {
            scrollOffset += 10;
            if (scrollOffset > scrollMax)
              scrollOffset = scrollMax;
          }
          continue;
        default:
          continue;
        }
        break;
      }
      menuState = nextState;
      refreshMenu();
    }
  }

  private void selectMenuItem()
  {
    switch (screenState)
    {
    case 1:
      switch (menuState)
      {
      case 0:
        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[19]))
          menuState = 1;
        else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[22]))
          menuState = 3;
        else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[12]))
          menuState = 6;
        else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[23]))
        {
          if (!Config.soundMenu)
            return;
          menuState = 4;
        }
        else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[24]))
        {
          if (!Config.onlineMenu)
            return;
          menuState = 7;
        }
        else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[25]))
          menuState = 8;
        else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[29]))
          menuState = 12;
        else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[2]))
        {
          running = false;
          LevelGame.saveProgress();
          return;
        }
        else
          return;
        break;
      case 1:
        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[0]))
        {
          LevelGame.levelNumber--;
          LevelGame.loadNextLevel = true;
          nextScreen = 2;
          return;
        }
        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[20]))
          menuState = 2;
        else
          return;
        break;
      case 2:
        LevelGame.resetProgress();
        LevelGame.loadNextLevel = true;
        nextScreen = 2;
        return;
      case 3:
        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[30]))
        {
          soundOn = !soundOn;
          if (soundOn)
          {
            if (SoundManager.getInstance().nowPlaying() != menuMidi)
              playMusic(menuMidi, true);
          }
          else
          {
            stopMusic();
          }
        }
        else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[12]))
          menuState = 6;
        else
          return;
        break;
      case 4:
        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[69]))
          menuState = 15;
        else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[70]))
          menuState = 16;
        else
          return;
        break;
      case 6:
        menuState = !transitionDone ? 17 : 0;
        break;
      case 8:
        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[26]))
          menuState = 9;
        else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[27]))
          menuState = 10;
        else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[28]))
          menuState = 11;
        else
          return;
        break;
      case 15:
      case 16:
        menuState = 0;
        break;
      default:
        return;
      }
      refreshMenu();
      return;
    default:
      switch (menuState)
      {
      case 8:
        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[26]))
        {
          menuState = 9;
          refreshMenu();
          return;
        }
        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[27]))
        {
          menuState = 10;
          refreshMenu();
          return;
        }
        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[28]))
        {
          menuState = 11;
          refreshMenu();
          return;
        }
        break;
      case 11:
        menuState = 8;
        refreshMenu();
        return;
      default:
        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[0]))
        {
          level.resume();
          needsRedraw = true;
          return;
        }
        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[30]))
        {
          soundOn = !soundOn;
          if (!soundOn)
          {
            stopMusic();
          }
          else if (SoundManager.getInstance().nowPlaying() != gameMidi)
          {
            playMusic(gameMidi, false);
            musicRestartTime = System.currentTimeMillis();
          }
          refreshMenu();
          return;
        }
        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[25]))
        {
          menuState = 8;
          refreshMenu();
          return;
        }
        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[2]))
        {
          score = level.scoreAtStart;
          LevelGame.nextState = 5;
          nextScreen = 1;
          menuState = 0;
        }
        break;
      }
      break;
    }
  }

  private static void openOnlinePage() throws Exception
  {
    int prefix = Integer.parseInt(Config.activationCode.substring(0, 3));
    byte[] codeBytes = hexToBytes(Config.activationCode.substring(3));
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(stream);
    out.writeShort(prefix);
    out.write(codeBytes);
    out.write(3);
    out.write(1);
    out.writeInt(1001);
    String data = toHex(encrypt(stream.toByteArray()), false);
    midlet.platformRequest(new StringBuffer().append(Config.getUrl(1)).append("?dat=").append(data).toString());
    running = false;
  }

  private static byte[] hexToBytes(String hex)
  {
    byte[] result = new byte[hex.length() / 2];
    for (int i = 0; i < result.length; i++)
    {
      int pos = i * 2;
      result[i] = (byte) Integer.parseInt(hex.substring(pos, pos + 2), 16);
    }
    return result;
  }

  private static byte[] encrypt(byte[] data)
  {
    int blocks = data.length / 8;
    if (data.length % 8 > 0)
      blocks++;
    byte[] padded = new byte[blocks * 8];
    byte[] result = new byte[padded.length];
    System.arraycopy(data, 0, padded, 0, data.length);
    for (int i = 0; i < blocks; i++)
      System.arraycopy(teaBlock(padded, i * 8, false), 0, result, i * 8, 8);
    return result;
  }

  // one 8-byte TEA block, little-endian words
  private static byte[] teaBlock(byte[] data, int offset, boolean decrypt)
  {
    int v0 = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | data[offset++] << 24;
    int v1 = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | data[offset] << 24;
    int rounds = 32;
    if (!decrypt)
    {
      int sum = 0;
      while (rounds-- > 0)
      {
        v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + teaKey[sum & 3];
        sum -= 1640531527;
        v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + teaKey[sum >> 11 & 3];
      }
    }
    else
    {
      int sum = -957401312;
      while (rounds-- > 0)
      {
        v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + teaKey[sum >> 11 & 3];
        sum += 1640531527;
        v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + teaKey[sum & 3];
      }
    }
    byte[] result = new byte[8];
    result[0] = (byte) v0;
    result[1] = (byte) (v0 >>> 8);
    result[2] = (byte) (v0 >>> 16);
    result[3] = (byte) (v0 >>> 24);
    result[4] = (byte) v1;
    result[5] = (byte) (v1 >>> 8);
    result[6] = (byte) (v1 >>> 16);
    result[7] = (byte) (v1 >>> 24);
    return result;
  }

  private static String toHex(byte[] data, boolean spaced)
  {
    StringBuffer sb = new StringBuffer(data.length * 2);
    for (int i = 0; i < data.length; i++)
    {
      int value = data[i] & 0xff;
      if (value < 16)
        sb.append('0');
      sb.append(Integer.toHexString(value));
      if (spaced)
        sb.append(' ');
    }
    return sb.toString().toUpperCase();
  }

  private void ensurePlayerName(StringBuffer name, String[] texts, Font font, int color)
  {
    if (GameMIDlet.playerName.toString().equals(""))
    {
      if (TextBox.showDialog(GameMIDlet.highScores[2], GameMIDlet.currentFont, 6967606, 1) == 2)
      {
        LevelGame.resetProgress();
        LevelGame.loadNextLevel = true;
        menuState = 0;
        refreshMenu();
        return;
      }
      try
      {
        boolean done = false;
        while (!done)
        {
          Config client = new Config(3, new ByteArrayOutputStream());
          Thread thread = new Thread(client);
          thread.start();
          TextBox.showDialogAndWait(texts[8], font, color, thread);
          if (client.status == 0)
          {
            done = true;
            name.delete(0, name.length());
            if (client.input != null)
              client.input.close();
            if (client.connection != null)
              client.connection.close();
            System.gc();
            askName(GameMIDlet.playerName, GameMIDlet.highScores, GameMIDlet.currentFont, 6967606);
            continue;
          }
          done = handleStatus(name, client, texts, font, color);
          if (client.input != null)
            client.input.close();
          if (client.connection != null)
            client.connection.close();
          System.gc();
        }
      }
      catch (Exception e)
      {
        TextBox.showDialog(new StringBuffer().append("-6: ").append(texts[7]).toString(), font, color, 0);
        LevelGame.loadNextLevel = true;
        menuState = 0;
        refreshMenu();
      }
    }
  }

  private void registerName(StringBuffer name, String[] texts, Font font, int color)
  {
    try
    {
      boolean done = false;
      while (!done)
      {
        Config client = new Config(2, new ByteArrayOutputStream());
        Thread thread = new Thread(client);
        client.output.write(enteredName.getBytes());
        thread.start();
        TextBox.showDialogAndWait(texts[6], font, color, thread);
        boolean result;
        if (client.status == 0)
        {
          name.delete(0, name.length());
          name.insert(0, enteredName);
          GameMIDlet.savePlayerName();
          result = true;
        }
        else
        {
          result = handleStatus(name, client, texts, font, color);
        }
        done = result;
        if (client.input != null)
          client.input.close();
        if (client.connection != null)
          client.connection.close();
        System.gc();
      }
    }
    catch (Exception e)
    {
      TextBox.showDialog(new StringBuffer().append("-6: ").append(texts[7]).toString(), font, color, 0);
    }
  }

  private boolean handleStatus(StringBuffer name, Config client, String[] texts, Font font, int color) throws Exception
  {
    switch (client.status)
    {
    case 1:
      TextBox.showDialog(texts[9], font, color, 0);
      menuState = 0;
      refreshMenu();
      return true;
    case 2:
      TextBox.showDialog(texts[10], font, color, 0);
      askName(name, texts, font, color);
      return true;
    case 3:
    {
      String suggested = Config.readString(client.input).toUpperCase();
      if (TextBox.showDialog(new StringBuffer().append(texts[11]).append(" ").append(suggested).toString(), font, color, 1) == 2)
      {
        askName(name, texts, font, color);
        return true;
      }
      enteredName = suggested;
      break;
    }
    case 4:
    {
      String assigned = Config.readString(client.input).toUpperCase();
      TextBox.showDialog(new StringBuffer().append(texts[13]).append(" ").append(assigned).toString(), font, color, 0);
      name.delete(0, name.length());
      name.insert(0, assigned);
      GameMIDlet.savePlayerName();
      return true;
    }
    case 5:
      TextBox.showDialog(texts[12], font, color, 0);
      enteredName = "";
      menuState = 0;
      refreshMenu();
      return true;
    case 6:
      if (TextBox.showDialog(new StringBuffer().append(String.valueOf((byte) client.input.read())).append(": ")
          .append(texts[7]).append(". ").append(texts[14]).toString(), font, color, 1) == 2)
      {
        enteredName = "";
        menuState = 0;
        refreshMenu();
        return true;
      }
      break;
    case 7:
      if (TextBox.showDialog(texts[1], font, color, 1) == 1)
      {
        name.delete(0, name.length());
        GameMIDlet.savePlayerName();
        askName(name, texts, font, color);
      }
      else
      {
        enteredName = "";
        name.delete(0, name.length());
        GameMIDlet.savePlayerName();
        menuState = 0;
        refreshMenu();
      }
      return true;
    default:
      if (TextBox.showDialog(new StringBuffer().append(texts[7]).append(". ").append(texts[14]).toString(), font, color, 1) == 2)
      {
        enteredName = "";
        menuState = 0;
        refreshMenu();
        return true;
      }
      break;
    }
    return false;
  }

  private void sendScore(StringBuffer name, String[] texts, Font font, int color) throws Exception
  {
    try
    {
      boolean done = false;
      while (!done)
      {
        Config client = new Config(0, new ByteArrayOutputStream());
        Thread thread = new Thread(client);
        DataOutputStream out = new DataOutputStream(client.output);
        writeScoreRequest(out);
        thread.start();
        TextBox.showDialogAndWait(texts[6], font, color, thread);
        out.close();
        boolean result;
        if (client.status == 0)
        {
          readEntries(new DataInputStream(client.input), client);
          GameMIDlet.savePlayerName();
          result = true;
        }
        else
        {
          result = handleStatus(name, client, texts, font, color);
        }
        done = result;
        if (client.input != null)
          client.input.close();
        if (client.connection != null)
          client.connection.close();
        System.gc();
      }
    }
    catch (Exception e)
    {
      TextBox.showDialog(new StringBuffer().append("-6: ").append(texts[7]).toString(), font, color, 0);
      throw e;
    }
  }

  private void downloadTable(StringBuffer name, String[] texts, Font font, int color) throws Exception
  {
    try
    {
      boolean done = false;
      while (!done)
      {
        Config client = new Config(1, new ByteArrayOutputStream());
        Thread thread = new Thread(client);
        DataOutputStream out = new DataOutputStream(client.output);
        writeTableRequest(out);
        thread.start();
        TextBox.showDialogAndWait(texts[6], font, color, thread);
        out.close();
        boolean result;
        if (client.status == 0)
        {
          DataInputStream in = new DataInputStream(client.input);
          if (client.status == 0)
            readEntries(in, client);
          else
            handleStatus(name, client, texts, font, color);
          result = true;
        }
        else
        {
          result = handleStatus(name, client, texts, font, color);
        }
        done = result;
        if (client.input != null)
          client.input.close();
        if (client.connection != null)
          client.connection.close();
        System.gc();
      }
    }
    catch (Exception e)
    {
      TextBox.showDialog(new StringBuffer().append("-6: ").append(texts[7]).toString(), font, color, 0);
      throw e;
    }
  }

  private void askName(StringBuffer name, String[] texts, Font font, int color)
  {
    enteredName = TextBox.inputText(texts[5], font, color, 3, 8);
    if (!enteredName.equals(""))
    {
      registerName(name, texts, font, color);
      return;
    }
    menuState = 0;
    refreshMenu();
  }

  private static void writeScoreRequest(DataOutputStream stream) throws IOException
  {
    stream.writeByte(1);
    stream.writeByte(1);
    stream.writeByte(3);
    stream.writeLong(score);
    stream.writeByte(9);
  }

  private static void writeTableRequest(DataOutputStream stream) throws IOException
  {
    stream.writeByte(tableType);
    stream.writeByte(9);
  }

  private void readEntries(DataInputStream stream, Config client) throws IOException
  {
    entryCount = 0;
    byte count = stream.readByte();
    if (count == 0)
    {
      entries = null;
      return;
    }
    int playerRank = stream.readInt() - 1;
    entries = new ScoreEntry[count];
    for (int i = 0; i < entries.length; i++)
    {
      entries[i] = new ScoreEntry();
      entries[i].rank = i + 1;
      entries[i].name = Config.readString(client.input);
      byte[] codeBytes = new byte[3];
      stream.read(codeBytes);
      entries[i].code = new String(codeBytes);
      entries[i].timestamp = stream.readLong();
    }
    // a player ranked below the list replaces the last row
    if (playerRank > count)
    {
      entries[count - 1].rank = playerRank;
      entryCount++;
    }
  }

  private long elapsedSinceTick()
  {
    long now = System.currentTimeMillis();
    long elapsed = now - lastTick;
    if (loading)
      elapsed = 0L;
    lastTick = now;
    if (elapsed < 60L)
      return elapsed;
    return 60L;
  }

  private void updateScreen()
  {
    if (screenState != nextScreen)
    {
      textInput.reset();
      clearScreenResources();
      screenState = nextScreen;
      enterScreen();
    }
  }

  public final void redraw()
  {
    repaint();
    serviceRepaints();
  }

  public final void run()
  {
    running = true;
    lastTick = System.currentTimeMillis();
    timer = lastTick;
    accum = 0;

    while (running)
    {
      switch (screenState)
      {
      case 0:
        processInput();
        updateLogo();
        break;
      case 1:
        textScroll = (int) (textScroll + frameDelta * 50L);
        processInput();
        break;
      case 3:
        if (timer <= System.currentTimeMillis())
        {
          LevelGame.levelNumber = -1;
          LevelGame.loadNextLevel = true;
          nextScreen = 2;
        }
        break;
      default:
        if (!level.paused)
        {
          if (soundOn && musicRestartTime + 60000L < System.currentTimeMillis())
          {
            playMusic(gameMidi, false);
            musicRestartTime = System.currentTimeMillis();
          }
          // fixed 20 ms game steps
          accum = (int) (accum + elapsedSinceTick());
          while (accum > 20 && level.currentState != 5 && running && !level.paused)
          {
            level.update();
            accum -= 20;
          }
          break;
        }
        processInput();
        break;
      }
      updateScreen();
      if (running)
        redraw();
      try
      {
        Thread.sleep(10L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    stopMusic();
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("z.m");
    cheatKeys = new int[]{8, 7, 8, 7, 8, 4, 8, 6, 7};
    textInput = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
    firstRun = false;
    screenState = 0;
    nextScreen = 0;
    imageCount = GameMIDlet.palettes.length;
    animRunning = true;
    cheatUnlocked = false;
    cheatChecked = false;
    textScroll = 0;
    teaKey = new int[]{0, 0, 0, 0};
  }

  public void __keyPressed(int keyCode)
  {
    textInput.pressKey(keyCode);
  }

  public void keyRepeated(int keyCode)
  {
    MultiME.globalKeyRepeated(this, keyCode);
  }

  public void __keyRepeated(int keyCode)
  {
  }

  public void __keyReleased(int keyCode)
  {
    textInput.releaseKey(keyCode);
  }

  public static void staticSuperCleaningRoutine()
  {
    textInput = null;
    needsRedraw = false;
    firstRun = false;
    score = 0L;
    screenState = 0;
    nextScreen = 0;
    selectedItem = 0;
    menuState = 0;
    language = 0;
    activeDialog = null;
    midlet = null;
    level = null;
    running = false;
    wayImage = null;
    loadingImage = null;
    backBuffer = null;
    frameTile = null;
    menuButtonImage = null;
    okCancelImage = null;
    bubbleImage = null;
    loading = false;
    forceLoad = false;
    blinkOn = false;
    needsFullRedraw = false;
    menuItems = null;
    menuTitle = null;
    message = null;
    loadingTitle = null;
    statusText = null;
    loadingHint = null;
    jellyfishSprite = null;
    algaSprite1 = null;
    algaSprite2 = null;
    algaSprite3 = null;
    algaSprite0 = null;
    spriteCount = 0;
    spriteTypes = null;
    spritePositions = null;
    popSprite = null;
    popPosition = 0;
    multiColorImage = null;
    bubbleImages = null;
    imageCount = 0;
    explosionSprite = null;
    itemSprite = null;
    bombSprite = null;
    fishSprite = null;
    electricSprite = null;
    totalToLoad = 0;
    loadedCount = 0;
    fishAnim = 0;
    fishX = 0;
    animRunning = false;
    animDone = false;
    electricActive = false;
    animStart = 0L;
    soundOn = false;
    transitionDone = false;
    cheatUnlocked = false;
    cheatChecked = false;
    menuMidi = 0;
    gameMidi = 0;
    textScroll = 0;
    teaKey = null;
    enteredName = null;
    tableType = 0;
  }

  public static class ScoreEntry
  {
    public int rank;
    public String code;
    public String name;
    public long timestamp;

    static
    {
      MultiME.classLoaded("z.n");
    }

    public static void staticClinitSuperClone()
    {
      MultiME.classLoaded("z.n");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
  }
}
