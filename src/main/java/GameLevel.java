import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameLevel
{
  public int scrollSpeed;
  public int hudHeight;
  public static int viewHeight;
  public static int[] camera = new int[2];
  public boolean fitsWidth;
  public boolean fitsHeight;
  public int cameraMode = -1;
  public static int levelIndex;
  public static int highestLevel;
  public static int levelType;
  public static short[] tiles;
  public static int mapRows;
  public static int mapColumns;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  public static Actor player;
  public Actor elephant;
  public Actor tiger;
  public Actor sid;
  public static Actor observer;
  public Actor savedPlayer;
  public Vector actors;
  public Vector actorsToAdd;
  public Vector actorsToRemove;
  public Vector visibleActors;
  public Vector groundActors;
  public Actor cameraTarget;
  public Actor activeScriptActor;
  public Vector nearbyActors;
  public Vector adjacentActors = new Vector();
  public int[] action;
  public int[] actionTrigger;
  public static Hashtable spriteRegistry;
  public Hashtable zones;
  public Vector activeScripts;
  public int[][][] scripts;
  public static int tileSize;
  public static Sprite levelTiles;
  public static Sprite sharedTiles;
  public static FrameImage[] arrows;
  public int[] pendingScript;
  public static boolean showCounter;
  public int collectedCount = 0;
  public int targetCount = 0;
  public int bonusScore = 0;
  public int bonusMax = 0;
  public static boolean playerDown = false;
  public static boolean slowOverride = false;
  public static boolean observing = false;
  public static boolean pushing = false;
  public static int swampTimer = -1;
  public static int swampCounter = 0;
  public static boolean inSwamp = false;
  public static Actor swampFront;
  public static Actor swampLeft;
  public static Actor swampRight;
  public boolean dialogActive;
  public Actor speechBubble;
  public Actor speaker;
  public int dialogStartFrame = -1;
  public static boolean inputLocked;
  public String statusText;
  public static int endTimer = -1;
  public static boolean levelWon;
  public static int timeLimit;
  public static int timerStart;
  public static int timeLeft;
  public boolean cutscene;
  public static boolean paused;
  public static final String[] tileSetNames = { "level1" };
  public static final String[] spriteNames = { "player_elephant", "player_tiger", "player_sid", "help_pig", "stone_move", "tree2", "swamp", "observe", "twins" };
  public long statusMessageTimer = 0L;
  private static boolean levelFinished = false;
  public static int retries = 0;
  
  public GameLevel()
  {
    Actor.world = this;
  }
  
  /**
   * Loading runs one stage per call so it can spread across frames. Each case moves GameMidlet.screenPosition
   * on by one, and stage 10 means done. unload() sets the stage back to 8, so a reload redoes only
   * the timer and Resources steps.
   */
  public final void load()
  {
    switch (GameMidlet.screenPosition)
    {
    case 0: 
      tileSize = 8;
      ResourceArrays.load("arrays.bin");
      GameMidlet.screenPosition = 1;
      break;
    case 1: 
      loadArrows();
      GameMidlet.screenPosition = 2;
      break;
    case 2: 
      initLayout();
      GameMidlet.screenPosition = 3;
      break;
    case 3: 
      System.gc();
      GameMidlet.screenPosition = 4;
      break;
    case 4: 
      actors = new Vector();
      actorsToAdd = new Vector();
      actorsToRemove = new Vector();
      visibleActors = new Vector();
      groundActors = new Vector();
      nearbyActors = new Vector();
      GameMidlet.screenPosition = 5;
      break;
    case 5: 
      GameMidlet.screenPosition = 6;
      break;
    case 6: 
      spriteRegistry = new Hashtable();
      zones = new Hashtable();
      activeScripts = new Vector();
      GameMidlet.screenPosition = 7;
      break;
    case 7: 
      // The script is named "level" + index + ".script", for example level3.script. Running the
      // scripts at once lets the first active script issue opcode 0 (loadMap) before the first
      // frame.
      loadScripts(new StringBuffer().append("level").append(levelIndex).append(".script").toString());
      
      runScripts();
      
      System.gc();
      
      GameMidlet.screenPosition = 8;
      break;
    case 8: 
      timerStart = GameMidlet.frameCounter;
      timeLimit = 0;
      // The time limits apply only when the table has exactly nine entries, one per level. Limit =
      // 600 * entry in frames, for example entry 2 gives 1200. A limit of 0 means no timer.
      if ((9 == ResourceArrays.byteData.length) && 
        (levelIndex < 9))
        timeLimit = 600 * ResourceArrays.byteData[levelIndex];
      timeLeft = timeLimit;
      
      GameMidlet.screenPosition = 9;
      break;
    case 9: 
      ResourceCache.reset();
      GameMidlet.screenPosition = 10;
      break;
    default: 
      break;
    }
  }
  
  /**
   * This drops level data so the collector can reclaim it. It does not reset counters such as
   * collectedCount or targetCount.
   */
  public final void unload()
  {
    ResourceArrays.unload("arrays.bin");
    
    actors.removeAllElements();
    actorsToAdd.removeAllElements();
    actorsToRemove.removeAllElements();
    visibleActors.removeAllElements();
    groundActors.removeAllElements();
    nearbyActors.removeAllElements();
    
    tiles = null;
    
    // Every inner frame array is cleared as well as the outer array, so no live reference keeps a
    // script alive.
    for (int i = 0; i < scripts.length; i++)
      for (int j = 0; j < scripts[i].length; j++)
        scripts[i][j] = null;
    scripts = null;
    
    levelTiles = null;
    sharedTiles = null;
    
    for (int j = 0; j < arrows.length; j++)
      arrows[j] = null;
    arrows = null;
    
    player = null;
    elephant = null;
    tiger = null;
    sid = null;
    observer = null;
    savedPlayer = null;
    cameraTarget = null;
    activeScriptActor = null;
    swampFront = null;
    swampLeft = null;
    swampRight = null;
    
    spriteRegistry = null;
    
    Actor.world = null;
    
    GameMidlet.screenPosition = 8;
    
    slowOverride = false;
    observing = false;
    pushing = false;
    
    System.gc();
  }
  
  private void initLayout()
  {
    hudHeight = 22;
    viewHeight = GameCanvas.screenHeight - hudHeight;
  }
  
  private static void loadArrows()
  {
    FrameImage baseImage = new FrameImage(65546);
    arrows = new FrameImage[4];
    arrows[0] = baseImage;
    arrows[1] = new FrameImage(baseImage, 1);
    arrows[2] = new FrameImage(baseImage, 5);
    arrows[3] = new FrameImage(baseImage, 6);
  }
  
  private static void loadTileSets(String paramString)
  {
    if ((levelTiles == null) || (!levelTiles.name.equals(paramString)))
    {
      if (levelTiles != null)
      {
        levelTiles = null;
      }
      
      levelTiles = new Sprite(paramString);
    }
    if (sharedTiles == null)
      sharedTiles = new Sprite("Shared");
  }
  
  private void loadScripts(String paramString)
  {
    try
    {
      DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceCache.loadResource(paramString)));
      
      // The script count is a signed byte, so a file can hold at most 127 scripts. A negative
      // count makes the array allocation throw, and the empty catch then leaves scripts null.
      byte i = localDataInputStream.readByte();
      
      scripts = new int[i][][];
      
      for (int j = 0; j < i; j++)
      {
        short s1 = localDataInputStream.readShort();
        
        boolean bool1 = localDataInputStream.readBoolean();
        int n = localDataInputStream.readInt();
        boolean bool2 = localDataInputStream.readBoolean();
        
        byte b1 = localDataInputStream.readByte();
        
        // header: id, active, owner, repeat, step, wait, executed, extra, follow-up script ids
        Vector localVector = new Vector();
        localVector.addElement(new Integer(s1));
        localVector.addElement(new Integer(bool1 ? 1 : 0));
        localVector.addElement(new Integer(n));
        localVector.addElement(new Integer(bool2 ? 1 : 0));
        localVector.addElement(new Integer(0));
        localVector.addElement(new Integer(-1));
        localVector.addElement(new Integer(0));
        localVector.addElement(new Integer(b1));
        
        byte b2 = localDataInputStream.readByte();
        for (int k = 0; k < b2; k++) {
          localVector.addElement(new Integer(localDataInputStream.readShort()));
        }
        byte b3 = localDataInputStream.readByte();
        // Row 0 is the header and rows 1..b3 are the commands. The header's step field (index 4)
        // is therefore an offset where step s means the current command is row s+1.
        int[][] arrayOfInt = new int[b3 + 1][];
        arrayOfInt[0] = GameMidlet.toIntArray(localVector);
        for (int i1 = 0; i1 < b3; i1++)
          arrayOfInt[(i1 + 1)] = readScriptFrame(localDataInputStream);
        scripts[j] = arrayOfInt;
        // Only scripts flagged active at load start running. The others wait until a follow-up
        // list names them or until they become an actor's frameSets[0].
        if (bool1) {
          activeScripts.addElement(arrayOfInt);
        }
      }
      localDataInputStream.close();
    } catch (Exception localException) {
    }
  }
  
  /**
   * Reads one script command: a byte opcode, then exactly ResourceArrays.tileData[opcode] ints. Slot
   * 0 holds the opcode and slots 1..n hold the ints, so a frame's length is tileData[op] + 1.
   */
  private static int[] readScriptFrame(DataInputStream paramDataInputStream) throws Exception {
    byte b1 = paramDataInputStream.readByte();
    int[] arrayOfInt = new int[ResourceArrays.tileData[b1] + 1];
    
    arrayOfInt[0] = b1;
    
    for (int i = 1; i < arrayOfInt.length; i++)
      arrayOfInt[i] = paramDataInputStream.readInt();
    return arrayOfInt;
  }
  
  /**
   * The pause key is handled before anything else and returns at once, so nothing in the level
   * advances on that frame. After the level is finished the pause key is ignored and so is every
   * update.
   */
  public final void update()
  {
    if ((GameMidlet.isKeyTriggered(64)) && (!levelFinished))
    {
      paused = true;
      GameMidlet.resetPendingReload();
      GameCanvas.runSoundCommandSimple(1);
      GameMidlet.showScreen(GameMidlet.inGameMenu);
      GameMidlet.state = 110;
      GameMidlet.currentMenu.selectedIndex = 0;
      
      return;
    }
    
    if (levelFinished) {
      return;
    }
    
    if (swampTimer != -1) {
      swampTimer += 1;
    }
    
    // Ground actors update before the Y-sorted visible actors. The scripts then run against
    // positions from this frame.
    for (int i = 0; i < groundActors.size(); i++) {
      ((Actor)groundActors.elementAt(i)).update();
    }
    
    for (int i = 0; i < visibleActors.size(); i++) {
      ((Actor)visibleActors.elementAt(i)).update();
    }
    runScripts();
    collectNearby();
    // statusText is cleared every frame after the scripts run.
    statusText = null;
    if (speechBubble != null) {
      speechBubble.update();
    }
    updateCamera(false);
    
    sortActors();
    
    // Leaving observe mode puts back the stored player and parks the observer off the map at tile
    // column -5.
    if ((observing) && (GameMidlet.consumeKeyPressed(8192)) && (this.cameraTarget == observer))
    {
      player = this.savedPlayer;
      this.cameraTarget = player;
      player.refresh();
      
      observer.setTileY(0);
      observer.setTileX(-5);
      
      observing = false;
      observer.sprite.visible = false;
      
      cutscene = false;
      
      // Moves timerStart so the remaining timeLeft carries over. The time spent in the cutscene or
      // observing does not count, because paint froze timeLeft while cutscene was true.
      timerStart = (GameMidlet.frameCounter + timeLeft - timeLimit);
    }
    
    if (!cutscene) {
      checkEnd();
    }
  }
  
  /**
   * Header layout: [0] id, [1] active, [2] owner actor id or -1, [3] repeat, [4] step, [5] wait,
   * [6] executed, [7] extra, [8..] follow-up script ids. wait == -1 means the script may advance.
   * Any other value means it is blocked and handed to tickScript.
   */
  private void runScripts()
  {
    dialogActive = false;
    Enumeration localEnumeration = activeScripts.elements();
    while (localEnumeration.hasMoreElements()) {
      int[][] arrayOfInt = (int[][])localEnumeration.nextElement();
      
      int[] arrayOfInt1 = arrayOfInt[0];
      
      // previous, current and next are the rows step, step+1 and step+2. previous is null at step
      // 0, and next is null past the end.
      int[] localObject1 = arrayOfInt1[4] > 0 ? arrayOfInt[arrayOfInt1[4]] : null;
      
      int[] localObject2 = arrayOfInt[(arrayOfInt1[4] + 1)];
      
      int[] localObject3 = arrayOfInt1[4] + 2 < arrayOfInt.length ? arrayOfInt[(arrayOfInt1[4] + 2)] : null;
      
      if (arrayOfInt1[5] != -1) {
        tickScript(arrayOfInt, localObject2);
        continue;
      }
      
      // Runs commands back to back until one sets wait (header[5]) to a value other than -1.
      // Commands such as spawning or zone edits leave wait at -1 and chain on in the same frame.
      while (arrayOfInt1[5] == -1)
      {
        // executed == 1 means the current command has already run, so the cursor moves forward one
        // row before the next command runs.
        if (arrayOfInt1[6] == 1)
        {
          localObject1 = localObject2;
          
          localObject2 = localObject3;
          
          arrayOfInt1[4] += 1;
          
          localObject3 = arrayOfInt1[4] + 2 < arrayOfInt.length ? arrayOfInt[(arrayOfInt1[4] + 2)] : null;
          
          arrayOfInt1[6] = 0;
        }
        
        if (localObject2 != null)
        {
          if (arrayOfInt1[6] == 0) {
            executeCommand(arrayOfInt, localObject2);
            
            arrayOfInt1[6] = 1;
          }
          continue;
        }
        
        // The current command is null here, so the script has run past its last command.
        if (this.activeScriptActor != null)
        {
          endActorScript();
        }
        
        // previous is read without a null check. This path is reached only after at least one
        // step, which makes previous non-null.
        if (localObject1[0] == 6) {
          this.cameraTarget = player;
        }
        
        // A script is removed only if it neither repeats nor has an owner. Owned scripts are
        // driven through their actor's frameSets[0].
        if ((activeScripts.contains(arrayOfInt)) && (arrayOfInt1[3] != 1) && (arrayOfInt1[2] == -1))
        {
          activeScripts.removeElement(arrayOfInt);
        }
        
        // A repeating script rewinds to step 0 and stays active.
        if (arrayOfInt1[3] == 1)
        {
          arrayOfInt1[4] = 0;
          arrayOfInt1[5] = -1;
        }
        else
        {
          if (arrayOfInt1[2] != -1)
          {
            ((Actor)spriteRegistry.get(new Integer(arrayOfInt1[2]))).frameSets[0] = ((int[][])null);
          }
          
          // The header has 8 fixed slots, so m > 0 means at least one follow-up id after index 7.
          // The loop itself starts at slot 8.
          int m = arrayOfInt1.length - 7;
          
          if (m > 0) {
            for (int i2 = 8; i2 < arrayOfInt1.length; i2++)
            {
              int[][] localObject4 = findScriptById(arrayOfInt1[i2]);
              
              // An owned follow-up goes to its actor instead of the active list. findScriptById
              // returns null for an unknown id, and this line then throws.
              if (localObject4[0][2] != -1)
              {
                Actor localObject5 = (Actor)spriteRegistry.get(new Integer(localObject4[0][2]));
                
                localObject5.frameSets[0] = localObject4;
              }
              else {
                activeScripts.addElement(localObject4);
              }
            }
          }
        }
        cutscene = false;
        
        timerStart = (GameMidlet.frameCounter + timeLeft - timeLimit);
        break;
      }
    }
    
    // When no dialog script claimed the bubble this frame, it advances the bubble alone and
    // returns the camera to the player on close.
    if ((speechBubble != null) && (!dialogActive)) {
      advanceDialog((int[][])null);
    }
  }
  
  /**
   * A positive wait counts down one per frame, and reaching 0 turns it into -1 so the script runs
   * again next frame. Wait 0 means blocked until dialog (opcode 6) or a condition (opcode 7)
   * clears it.
   */
  private void tickScript(int[][] paramArrayOfInt, int[] paramArrayOfInt1)
  {
    int[] localObject3 = paramArrayOfInt[0];
    
    if (localObject3[5] > 0) {
      localObject3[5] -= 1;
      if (localObject3[5] == 0) {
        localObject3[5] = -1;
      }
      return;
    }
    switch (paramArrayOfInt1[0]) {
    case 6: 
      advanceDialog(paramArrayOfInt);
      dialogActive = true;
      return;
    case 7: 
      checkConditions(paramArrayOfInt);
      break;
    default: 
      break;
    }
  }
  
  /**
   * Checks the run of consecutive opcode-7 rows that follows the cursor. All must pass. Sub-type 3
   * waits for an actor's animation to halt or finish. On success the step moves to the last
   * passing row and the script goes on. On failure wait is set to 0 and the check repeats next
   * frame.
   */
  private void checkConditions(int[][] paramArrayOfInt)
  {
    boolean bool1 = true;
    int[] arrayOfInt1 = paramArrayOfInt[0];
    
    int j = -1;
    
    int[] arrayOfInt2;
    // i1 is a step value, so the row is i1+1, matching the header step offset.
    for (int i1 = arrayOfInt1[4]; (i1 < paramArrayOfInt.length - 1) && ((arrayOfInt2 = paramArrayOfInt[(i1 + 1)])[0] == 7); i1++) {
      if (arrayOfInt2[1] == 3)
      {
        Actor localObject = (Actor)spriteRegistry.get(new Integer(arrayOfInt2[2]));
        
        if ((!localObject.sprite.frameWrapped) && (!localObject.sprite.finished)) {
          bool1 = false;
        }
        else {
          j = i1;
        }
      }
      else
      {
        int textId = arrayOfInt2[6];
        
        if (!checkCondition(arrayOfInt2)) {
          if ((arrayOfInt1[2] != -1) && (this.activeScriptActor != null)) {
            endActorScript();
          }
          
          if ((speechBubble == null) && (textId != -1)) {
            if (arrayOfInt1[2] != -1)
            {
              Actor localObject1 = (Actor)spriteRegistry.get(new Integer(arrayOfInt1[2]));
              
              // toggles[1] is set after the first failure. The owner's line is then shown from the
              // second failure on, unless the row forces it with row[7] == 1.
              if (((localObject1.toggles[1]) || (arrayOfInt2[7] == 1)) && (textId != -1)) {
                showDialog(textId, arrayOfInt1[2], 0, false);
              }
              if (!localObject1.toggles[1])
              {
                localObject1.toggles[1] = true;
              }
            }
            else
            {
              showDialog(textId, resolveActorId("player".hashCode()), 0, false);
            }
          }
          bool1 = false;
          break;
        }
        
        if ((arrayOfInt2[1] != 1) && (arrayOfInt2[1] != 2)) {
          Actor localObject2 = (Actor)spriteRegistry.get(new Integer(arrayOfInt1[2]));
          if (localObject2 != null) {
            localObject2.toggles[1] = false;
          }
        } else if ((arrayOfInt2[1] == 1) && (arrayOfInt2[4] == 1)) {
          GameMidlet.clearKeys();
          player.setPosX(player.values[2]);
          player.setPosY(player.values[3]);
          player.stop();
          
          inputLocked = true;
          cutscene = true;
        }
        j = i1;
      }
    }
    if (bool1) {
      arrayOfInt1[4] = j;
      arrayOfInt1[5] = -1;
      return;
    }
    arrayOfInt1[5] = 0;
  }
  
  /**
   * Type 0 always passes. Type 1 checks whether an actor, or the player if row[3] is -1, overlaps
   * zone row[2]. Type 2 passes only if the player's current action trigger is that same zone
   * array. A missing zone fails. Any other type passes.
   */
  private boolean checkCondition(int[] paramArrayOfInt)
  {
    if (paramArrayOfInt[1] == 0)
    {
      // type 0 is always satisfied
    }
    else
    {
      if (paramArrayOfInt[1] == 1)
      {
        int[] localObject = (int[])zones.get(new Integer(paramArrayOfInt[2]));
        
        if (localObject == null) {
          return false;
        }
        Actor localActor = null;
        if (paramArrayOfInt[3] != -1)
          localActor = (Actor)spriteRegistry.get(new Integer(paramArrayOfInt[3]));
        return actorInZone(localActor, localObject[0], localObject[1], localObject[2], localObject[3]);
      }
      
      if (paramArrayOfInt[1] == 2)
      {
        int[] localObject = (int[])zones.get(new Integer(paramArrayOfInt[2]));
        
        if (localObject == null) {
          return false;
        }
        if (actionTrigger == localObject)
          return true;
        return false;
      }
    }
    return true;
  }
  
  private static boolean playerInZone(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (player == null) {
      return false;
    }
    // A zone is stored as row/column tile bounds, both ends inclusive. Columns map to x and rows
    // to y in 8.8 fixed point (8 px tiles << 8). For example, columns 2..3 give x 4096 and width
    // 4096.
    int i = paramInt2 * 8 << 8;
    int j = paramInt1 * 8 << 8;
    return GameMidlet.rectsOverlap(player.drawX(), player.drawY(), player.width, player.height, i, j, ((paramInt4 + 1) * 8 << 8) - i, ((paramInt3 + 1) * 8 << 8) - j);
  }
  
  private boolean actorInZone(Actor paramActor, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (paramActor == null) {
      return playerInZone(paramInt1, paramInt2, paramInt3, paramInt4);
    }
    int i = paramInt2 * 8 << 8;
    int j = paramInt1 * 8 << 8;
    return GameMidlet.rectsOverlap(paramActor.drawX(), paramActor.drawY(), paramActor.width, paramActor.height, i, j, ((paramInt4 + 1) * 8 << 8) - i, ((paramInt3 + 1) * 8 << 8) - j);
  }
  
  /**
   * Advances on the confirm key (16), or once 18 frames have passed since an auto-started bubble.
   * Screen.textDelay also rate-limits each page by wall-clock time.
   */
  private void advanceDialog(int[][] paramArrayOfInt)
  {
    if ((GameMidlet.consumeKeyPressed(16)) || ((dialogStartFrame != -1) && (GameMidlet.frameCounter > dialogStartFrame + 18))) {
      if (statusMessageTimer == 0L) statusMessageTimer = System.currentTimeMillis();
      long l = System.currentTimeMillis();
      if (l - statusMessageTimer < GameCanvas.textDelay) {
        return;
      }
      statusMessageTimer = l;
      // flags[6] is the first line shown and flags[7] the lines per page. The bubble closes once
      // the next page would start past the last line.
      if (speechBubble.flags[6] + speechBubble.flags[7] < speechBubble.textLines[0].length) {
        speechBubble.flags[6] += speechBubble.flags[7];
      } else {
        closeDialog();
        // When a script drove the dialog, its wait is released so it resumes. Otherwise the camera
        // goes back to the player.
        if (paramArrayOfInt != null) paramArrayOfInt[0][5] = -1; else {
          cameraTarget = player;
        }
      }
      dialogStartFrame = -1;
    }
  }
  
  private int[][] findScriptById(int paramInt)
  {
    for (int i = 0; i < scripts.length; i++) {
      if ((scripts[i] != null) && (scripts[i][0][0] == paramInt)) {
        return scripts[i];
      }
    }
    return (int[][])null;
  }
  
  /**
   * The generic id "player".hashCode() becomes the registry key of whichever character is in
   * control. For other types, or for other ids, the value is returned unchanged.
   */
  private static int resolveActorId(int paramInt)
  {
    if ("player".hashCode() == paramInt) {
      if (player.type == 0) paramInt = "player_elephant".hashCode(); else if (player.type == 1) paramInt = "player_tiger".hashCode(); else if (player.type == 2)
        paramInt = "player_sid".hashCode();
    }
    return paramInt;
  }
  
  private void executeCommand(int[][] paramArrayOfInt, int[] paramArrayOfInt1)
  {
    int[] arrayOfInt = paramArrayOfInt[0];
    Actor localActor;
    switch (paramArrayOfInt1[0])
    {
    case 0: 
      loadMap(paramArrayOfInt1[1]);
      ResourceCache.reset();
      return;
    case 1: 
      if (paramArrayOfInt1[2] == -1) {
        // The resolved id is written back into the command, so later runs of a repeating script
        // skip the lookup.
        paramArrayOfInt1[3] = resolveActorId(paramArrayOfInt1[3]);
        localActor = (Actor)spriteRegistry.get(new Integer(paramArrayOfInt1[3]));
      } else {
        localActor = findActorAt(paramArrayOfInt1[2], paramArrayOfInt1[3]);
      }
      
      if (localActor != null) {
        this.cameraTarget = localActor;
        if ((localActor.type == 0) || (localActor.type == 1) || (localActor.type == 2)) {
          inputLocked = false;
        }
      } else {
        // With no actor at that tile, the camera follows a new bare actor placed at the tile.
        this.cameraTarget = Actor.createAtTile(paramArrayOfInt1[2], paramArrayOfInt1[3]);
      }
      
      if (paramArrayOfInt1[1] == 1) {
        updateCamera(true);
      }
      
      // With row[4] == 1 the script is blocked (wait 0) until updateCamera sees the camera arrive
      // at its target and clears it.
      if (paramArrayOfInt1[4] == 1) {
        this.pendingScript = arrayOfInt;
        this.pendingScript[5] = 0;
      }
      if (paramArrayOfInt1[5] == 1) {
        this.cameraMode = 1;
        return;
      }
      if (paramArrayOfInt1[5] == 2) {
        this.cameraMode = 3;
        return;
      }
      if (paramArrayOfInt1[5] == 3) {
        this.cameraMode = 5;
        return;
      }
      break;
    case 2: 
      paramArrayOfInt1[2] = resolveActorId(paramArrayOfInt1[2]);
      localActor = (Actor)spriteRegistry.get(new Integer(paramArrayOfInt1[2]));
      
      if (paramArrayOfInt1[1] == 1) {
        localActor.setTile(paramArrayOfInt1[4], paramArrayOfInt1[5]);
      }
      
      if (paramArrayOfInt1[7] == 1) {
        localActor.sprite.visible = false;
      } else {
        localActor.sprite.visible = true;
      }
      
      arrayOfInt[5] = (paramArrayOfInt1[6] == 1 ? 0 : -1);
      // Hiding or showing an actor of type 3 counts as one collected item. The -1 tests never
      // match a real type as written.
      if ((localActor.type != 3) && (localActor.type != -1) && (localActor.type != -1)) {
        break;
      }
      collectedCount += 1;
      showCounter = true;
      return;
    case 3: 
      // The delay is given in ms-like units at 50 per frame, for example 1000 gives a 20-frame
      // wait. Under 50 there is no wait.
      arrayOfInt[5] = (paramArrayOfInt1[1] < 50 ? -1 : paramArrayOfInt1[1] / 50);
      return;
    case 4: 
      // row[5] restricts the spawn to a given level. The actor is still registered under id row[1]
      // but is not added to the scene elsewhere.
      int i5 = paramArrayOfInt1[5] == -1 ? levelIndex : paramArrayOfInt1[5];
      
      // Each type-3 spawn raises the number needed to win, which is checked against collectedCount
      // in checkEnd.
      if ((paramArrayOfInt1[2] == 3) || (paramArrayOfInt1[2] == -1) || (paramArrayOfInt1[2] == -1))
        targetCount += 1;
      localActor = spawnActor(paramArrayOfInt1[2], paramArrayOfInt1[3], paramArrayOfInt1[6], paramArrayOfInt1[7]);
      
      localActor.sprite.visible = (paramArrayOfInt1[4] == 1);
      
      spriteRegistry.put(new Integer(paramArrayOfInt1[1]), localActor);
      
      if (levelIndex == i5)
      {
        addActor(localActor, true);
        return;
      }
      break;
    case 5: 
      localActor = (Actor)spriteRegistry.get(new Integer(paramArrayOfInt1[1]));
      spriteRegistry.remove(new Integer(paramArrayOfInt1[1]));
      
      removeActor(localActor, true);
      return;
    case 6: 
      paramArrayOfInt1[2] = resolveActorId(paramArrayOfInt1[2]);
      
      showDialog(paramArrayOfInt1[1], paramArrayOfInt1[2], paramArrayOfInt1[3], false);
      arrayOfInt[5] = 0;
      return;
    case 7: 
      arrayOfInt[5] = 0;
      return;
    case 11: 
      if (paramArrayOfInt1[1] == 0) {
        int[] i3 = new int[] { paramArrayOfInt1[3], paramArrayOfInt1[4], paramArrayOfInt1[5], paramArrayOfInt1[6] };
        zones.put(new Integer(paramArrayOfInt1[2]), i3);
        return;
      }
      // Removing a zone also stops every script, active or actor-held, that waits on that zone.
      zones.remove(new Integer(paramArrayOfInt1[2]));
      
      removeScriptsFor(paramArrayOfInt1[2], true);
      break;
    case 18: 
      localActor = (Actor)spriteRegistry.get(new Integer(paramArrayOfInt1[1]));
      localActor.sprite.setSequence(paramArrayOfInt1[2], paramArrayOfInt1[3]);
      
      if ((localActor.type == 8) && (paramArrayOfInt1[2] == 1)) {
        GameCanvas.playSound(65559);
      }
      this.cameraTarget = localActor;
      inputLocked = true;
      return;
    default: 
      break;
    }
  }
  
  /**
   * When paramBoolean is true it matches opcode-7 zone conditions (types 1 and 2) on zone
   * paramInt. Otherwise it matches opcode-13 rows. Removing from the Vector during its enumeration
   * can skip the next element.
   */
  private void removeScriptsFor(int paramInt, boolean paramBoolean) {
    Enumeration localEnumeration = activeScripts.elements();
    while (localEnumeration.hasMoreElements()) {
      int[][] localObject1 = (int[][])localEnumeration.nextElement();
      
      for (int i = 1; i < localObject1.length; i++) {
        int[] arrayOfInt = localObject1[i];
        
        boolean bool;
        if (paramBoolean)
        {
          bool = (arrayOfInt[0] == 7) && ((arrayOfInt[1] == 1) || (arrayOfInt[1] == 2)) && (arrayOfInt[2] == paramInt);
        }
        else
        {
          bool = (arrayOfInt[0] == 13) && (arrayOfInt[2] == paramInt);
        }
        
        if (bool) {
          activeScripts.removeElement(localObject1);
        }
      }
    }
    Enumeration localEnumeration1 = spriteRegistry.elements();
    while (localEnumeration1.hasMoreElements()) {
      Actor localObject2 = (Actor)localEnumeration1.nextElement();
      
      int[][] arrayOfInt1 = localObject2.frameSets == null ? null : localObject2.frameSets[0];
      
      if (arrayOfInt1 == null) {
        continue;
      }
      for (int i = 1; i < arrayOfInt1.length; i++) {
        int[] arrayOfInt2 = arrayOfInt1[i];
        
        boolean bool;
        if (paramBoolean)
        {
          bool = (arrayOfInt2[0] == 7) && ((arrayOfInt2[1] == 1) || (arrayOfInt2[1] == 2)) && (arrayOfInt2[2] == paramInt);
        }
        else
        {
          bool = (arrayOfInt2[0] == 13) && (arrayOfInt2[2] == paramInt);
        }
        
        if (bool) {
          activeScripts.removeElement(localObject2.frameSets[0]);
          localObject2.frameSets[0] = ((int[][])null);
        }
      }
    }
  }
  
  private void endActorScript()
  {
    if (this.activeScriptActor != null)
      activeScripts.removeElement(this.activeScriptActor.frameSets[0]);
    this.activeScriptActor = null;
    this.cameraTarget = player;
  }
  
  /**
   * paramBoolean true marks an auto-advancing bubble: it keeps input and starts the 18-frame
   * timer. False clears keys and stops the player, so it waits for confirm. Text ids 58..71 sit at
   * the speaker's own y. Others sit 40 px above (10240 = 40 << 8), lifted by paramInt3 more
   * pixels, and never above y 20 px (5120).
   */
  private void showDialog(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean)
  {
    if (!paramBoolean) {
      GameMidlet.clearKeys();
      player.stop();
    } else {
      dialogStartFrame = GameMidlet.frameCounter;
    }
    speaker = ((Actor)spriteRegistry.get(new Integer(paramInt2)));
    if (speaker.flags == null) speaker.initFlags();
    int i = speaker.posX;
    int j;
    if ((paramInt1 >= 58) && (paramInt1 <= 71)) {
      j = speaker.posY - 0 - (paramInt3 << 8);
    } else {
      j = speaker.posY - 10240 - (paramInt3 << 8);
    }
    if (j < 5120) {
      j = 5120;
    }
    speechBubble = createBubble(GameMidlet.getString(paramInt1), i, j, speaker.posX, speaker.posY - 2560, 1, false, false);
    
    this.cameraTarget = speaker;
  }
  
  private void closeDialog()
  {
    if ((speaker.type == 3) || (speaker.type == -1) || (speaker.type == -1))
      GameCanvas.playSound(65557);
    speechBubble.flags = null;
    speechBubble.values = null;
    speechBubble.textLines[0] = null;
    speechBubble.textLines = ((String[][])null);
    // Speakers of type 3 or higher lose their text state with the bubble. The player characters
    // (0–2) keep theirs.
    if (speaker.type >= 3) {
      speaker.flags = null;
      speaker.values = null;
      speaker.textLines[0] = null;
      speaker.textLines = ((String[][])null);
    }
    speechBubble = null;
    speaker = null;
    System.gc();
  }
  
  /**
   * Input is handled only when there is no bubble, no overlay on the player and no camera-blocking
   * script. The confirm key is consumed here so it cannot carry into a later dialog.
   */
  public final void handleInput()
  {
    if (((this.elephant != null) && (this.elephant.health <= 0)) || ((this.tiger != null) && (this.tiger.health <= 0)) || ((this.sid != null) && (this.sid.health <= 0)))
    {
      killPlayer();
    }
    
    if ((speechBubble == null) && (player.frames[0] == null) && (this.pendingScript == null))
    {
      GameMidlet.consumeKeyPressed(16);
      
      if (inputLocked) {
        GameMidlet.clearKeys();
        return;
      }
      
      // For the tiger, speed drops from dash (768) back to normal once the jump (sequences 8–11)
      // finishes, or when dashing outside the run sequences 16–19.
      if ((player.type == 1) && (((player.sprite.sequence >= 8) && (player.sprite.sequence <= 11) && (player.sprite.finished)) || (((player.sprite.sequence < 8) || (player.sprite.sequence > 11)) && ((Math.abs(player.speedX) == 768) || (Math.abs(player.speedY) == 768)) && ((player.sprite.sequence < 16) || (player.sprite.sequence > 19)))))
      {
        player.speedX /= 2;
        player.speedY /= 2;
        player.refresh();
      }
      
      // The result is discarded. The list is rebuilt on the next line.
      adjacentActors.isEmpty();
      adjacentActors = collectAdjacent(player);
      
      this.action = null;
      this.actionTrigger = null;
      
      this.action = player.nextTile(true);
      int[] arrayOfInt1;
      
      // Sid's standing trigger beats the facing one when it is one of the climbable ids for the
      // current levelType (0, -1, -2 each have their own id range).
      if (((arrayOfInt1 = player.currentTile(true)) != null) && (player.type == 2) && ((((arrayOfInt1[2] == 401) || (arrayOfInt1[2] == 406) || (arrayOfInt1[2] == 403) || (arrayOfInt1[2] == 404) || (arrayOfInt1[2] == 402) || (arrayOfInt1[2] == 405) || (arrayOfInt1[2] == 400)) && (levelType == 0)) || (((arrayOfInt1[2] == 408) || (arrayOfInt1[2] == 412) || (arrayOfInt1[2] == 410) || (arrayOfInt1[2] == 409) || (arrayOfInt1[2] == 411) || (arrayOfInt1[2] == 407)) && (levelType == -1)) || (((arrayOfInt1[2] == 414) || (arrayOfInt1[2] == 415) || (arrayOfInt1[2] == 420) || (arrayOfInt1[2] == 421) || (arrayOfInt1[2] == 417) || (arrayOfInt1[2] == 418) || (arrayOfInt1[2] == 416) || (arrayOfInt1[2] == 419) || (arrayOfInt1[2] == 413)) && (levelType == -2))))
      {
        this.action = arrayOfInt1;
      }
      
      if (this.action == null) {
        if ((player.type == 2) && (player.sprite.sequence >= 8) && (player.sprite.sequence <= 11))
        {
          player.refresh();
          
          if ((!GameMidlet.isKeyDown(4)) && (!GameMidlet.isKeyDown(8))) {
            if ((!GameMidlet.isKeyDown(1)) && (!GameMidlet.isKeyDown(2))) {
              player.speedY = 0;
              player.speedX = 0;
            } else {
              player.speedY = 512;
            }
          }
          else {
            player.speedX = 512;
          }
        }
      }
      else if (this.action != null)
      {
        // The leap tiles for the tiger are listed per levelType. For any action outside those
        // lists, or for a different character, the code falls into the Sid climbing branch.
        if (((((this.action[2] != 43) && (this.action[2] != 42) && (this.action[2] != 45) && (this.action[2] != 37) && (this.action[2] != 40) && (this.action[2] != 72)) || (player.type != 1) || (levelType != 0))) && (((this.action[2] != 23) && (this.action[2] != 13) && (this.action[2] != 101) && (this.action[2] != 105) && (this.action[2] != 58) && (this.action[2] != 21) && (this.action[2] != 12) && (this.action[2] != 57) && (this.action[2] != 102) && (this.action[2] != 104) && (this.action[2] != 57) && (this.action[2] != 24) && (this.action[2] != 107) && (this.action[2] != 109) && (this.action[2] != 110) && (this.action[2] != 26) && (this.action[2] != 19)) || (player.type != 1) || (levelType != -1)) && (((this.action[2] != 98) && (this.action[2] != 45) && (this.action[2] != 90) && (this.action[2] != 10) && (this.action[2] != 27) && (this.action[2] != 28) && (this.action[2] != 29) && (this.action[2] != 8) && (this.action[2] != 104)) || (player.type != 1) || (levelType != -2)))
        {
          if (((((this.action[2] == 403) || (this.action[2] == 404) || (this.action[2] == 401) || (this.action[2] == 406) || (this.action[2] == 402) || (this.action[2] == 400) || (this.action[2] == 405)) && (player.type == 2) && (arrayOfInt1 != null) && (levelType == 0)) || (((this.action[2] == 410) || (this.action[2] == 408) || (this.action[2] == 412) || (this.action[2] == 409) || (this.action[2] == 407) || (this.action[2] == 411)) && (player.type == 2) && (arrayOfInt1 != null) && (levelType == -1)) || (((this.action[2] == 417) || (this.action[2] == 418) || (this.action[2] == 414) || (this.action[2] == 415) || (this.action[2] == 420) || (this.action[2] == 421) || (this.action[2] == 416) || (this.action[2] == 413) || (this.action[2] == 419)) && (player.type == 2) && (arrayOfInt1 != null) && (levelType == -2))) && ((player.sprite.sequence < 8) || (player.sprite.sequence > 11)))
          {
            if ((((this.action[2] != 400) && (this.action[2] != 401)) || (levelType != 0)) && (((this.action[2] != 407) && (this.action[2] != 408)) || (levelType != -1)) && (((this.action[2] != 413) && (this.action[2] != 414) && (this.action[2] != 415)) || (levelType != -2)))
            {
              if ((((this.action[2] != 405) && (this.action[2] != 406)) || (levelType != 0)) && (((this.action[2] != 411) && (this.action[2] != 412)) || (levelType != -1)) && (((this.action[2] != 419) && (this.action[2] != 420) && (this.action[2] != 421)) || (levelType != -2)))
              {
                if ((((this.action[2] == 402) || (this.action[2] == 403) || (this.action[2] == 404)) && (levelType == 0)) || (((this.action[2] == 409) || (this.action[2] == 410)) && (levelType == -1)) || (((this.action[2] == 416) || (this.action[2] == 417) || (this.action[2] == 418)) && (levelType == -2)))
                {
                  player.sprite.setSequence(8, 0);
                  
                  if (player.flags[1] == 0) {
                    player.speedY = -256;
                  } else if (player.flags[1] == 4) {
                    player.speedY = 256;
                  }
                  player.speedX = 0;
                }
              }
              else
              {
                player.sprite.setSequence(9, 0);
                
                if (player.flags[1] == 6) {
                  player.speedX = -256;
                } else if (player.flags[1] == 2) {
                  player.speedX = 256;
                }
                player.speedY = 0;
              }
            }
            else
            {
              player.sprite.setSequence(11, 0);
              
              if (player.flags[1] == 2) {
                player.speedX = 256;
              } else if (player.flags[1] == 6) {
                player.speedX = -256;
              }
              player.speedY = 0;
            }
          }
        }
        else if ((player.sprite.sequence < 8) || (player.sprite.sequence > 11))
        {
          // Sequence 8 + facing/2 picks the jump by direction (facing 0, 2, 4, 6 gives 8, 9, 10,
          // 11). values[4]/[5] track the tile row and column moved by the leap.
          player.sprite.setSequence(8 + player.flags[1] / 2, 1);
          
          if ((player.flags[1] == 2) && ((this.action[2] == 43) || (this.action[2] == 42) || (this.action[2] == 23) || (this.action[2] == 13) || (this.action[2] == 101) || (this.action[2] == 105) || (this.action[2] == 58) || (this.action[2] == 98) || (this.action[2] == 45)))
          {
            player.speedX = 768;
            player.speedY = 0;
            player.values[5] -= 1;
          }
          else if ((player.flags[1] == 6) && ((this.action[2] == 45) || (this.action[2] == 37) || (this.action[2] == 21) || (this.action[2] == 12) || (this.action[2] == 57) || (this.action[2] == 102) || (this.action[2] == 104) || (this.action[2] == 57) || (this.action[2] == 90) || (this.action[2] == 10)))
          {
            player.speedX = -768;
            player.speedY = 0;
            player.values[5] += 1;
          }
          else if ((player.flags[1] == 0) && ((this.action[2] == 72) || (this.action[2] == 26) || (this.action[2] == 19) || (this.action[2] == 8) || (this.action[2] == 104)))
          {
            player.speedY = -768;
            player.speedX = 0;
            player.values[4] += 1;
          }
          else if ((player.flags[1] == 4) && ((this.action[2] == 40) || (this.action[2] == 24) || (this.action[2] == 107) || (this.action[2] == 109) || (this.action[2] == 110) || (this.action[2] == 27) || (this.action[2] == 28) || (this.action[2] == 29)))
          {
            player.speedY = 768;
            player.speedX = 0;
            player.values[4] -= 1;
          }
        }
        
        this.action = null;
      }
      
      if (!adjacentActors.isEmpty()) {
        for (int k = 0; k < adjacentActors.size(); k++) {
          Actor localActor5 = (Actor)adjacentActors.elementAt(k);
          tryPush(localActor5);
        }
      }
      handleMovement();
      
      int j = getFrontTileId(player);
      int n = getBackTileId(player);
      // Back-tile duration 300 marks a swamp tile. Duration works as a tile-kind code all through
      // this class.
      if ((n != -1) && 
        (getTileSet(n).getSequenceDuration(n % 200) == 300)) {
        if ((player.type == 1) && (player.sprite.sequence >= 12) && (player.sprite.sequence <= 15)) {
          inSwamp = false;
          swampCounter = 0;
          swampTimer = -1;
          
          swampFront.sprite.visible = false;
          swampLeft.sprite.visible = false;
          swampRight.sprite.visible = false;
          
          swampFront.stop();
          swampLeft.stop();
          swampRight.stop();
          
          swampFront.setPosX(0);
          swampFront.setPosY(0);
          swampLeft.setPosX(0);
          swampLeft.setPosY(0);
          swampRight.setPosX(0);
          swampRight.setPosY(0);
        }
        else if ((!inSwamp) && ((player.type != 1) || (player.sprite.sequence < 8) || (player.sprite.sequence > 11))) {
          inSwamp = true;
          swampFront.setPosX(player.posX);
          swampFront.setPosY(player.posY);
          swampLeft.setPosX(player.posX);
          swampLeft.setPosY(player.posY);
          swampRight.setPosX(player.posX);
          swampRight.setPosY(player.posY);
          if (player.type == 0) {
            swampFront.sprite.setSequence(0, 1);
            swampLeft.sprite.setSequence(2, 0);
            swampRight.sprite.setSequence(3, 0);
          } else if (player.type == 1) {
            swampFront.sprite.setSequence(1, 1);
            swampLeft.sprite.setSequence(4, 0);
            swampRight.sprite.setSequence(5, 0);
          } else if (player.type == 2) {
            swampFront.sprite.setSequence(1, 1);
            swampLeft.sprite.setSequence(6, 0);
            swampRight.sprite.setSequence(7, 0);
          }
          if ((player.type == 2) || ((player.flags[1] != 0) && (player.flags[1] != 4)))
          {
            swampFront.sprite.visible = false;
            swampLeft.sprite.visible = true;
            swampRight.sprite.visible = true;
          } else {
            swampFront.sprite.visible = true;
            swampLeft.sprite.visible = false;
            swampRight.sprite.visible = false;
          }
          if (swampTimer == -1)
            swampTimer = 0;
        }
      }
      // Durations 320 and 10 in front of the player mark the swamp exit and reset all three
      // overlays.
      if ((j != -1) && (((getTileSet(j).getSequenceDuration(j % 200) == 320) || (getTileSet(j).getSequenceDuration(j % 200) == 10)) && (inSwamp)))
      {
        inSwamp = false;
        playerDown = false;
        
        swampFront.sprite.visible = false;
        swampFront.setPosX(0);
        swampFront.setPosY(0);
        swampFront.stop();
        
        swampLeft.sprite.visible = false;
        swampLeft.setPosX(0);
        swampLeft.setPosY(0);
        swampLeft.stop();
        
        swampRight.sprite.visible = false;
        swampRight.setPosX(0);
        swampRight.setPosY(0);
        swampRight.stop();
        
        swampTimer = -1;
        swampCounter = 0;
      }
      
      // Observe mode sets player to null. Code that reads player while observing (handleInput,
      // tryPush) depends on the camera gate and on cutscene to keep away.
      if ((!observing) && (GameMidlet.consumeKeyPressed(8192)) && (this.cameraTarget == player))
      {
        player.speedX = 0;
        player.speedY = 0;
        player.pendingVelX = 0;
        player.pendingVelY = 0;
        player.refresh();
        
        observer.setTileY(player.getTileY());
        observer.setTileX(player.getTileX());
        
        this.savedPlayer = player;
        player = null;
        
        cutscene = true;
        
        this.cameraTarget = observer;
        observer.sprite.visible = true;
        
        observing = true;
      }
      return;
    }
  }
  
  /**
   * Dash (768) owns the speed, so no key changes it. The tiger's held keys run at 640 in the
   * facing direction. Otherwise walking speed is 512. Slowed speeds (640 tiger, 256 Sid) are kept
   * unless slowOverride is set.
   */
  private static void handleMovement()
  {
    if (inputLocked) {
      return;
    }
    
    if ((Math.abs(player.speedX) != 768) && (Math.abs(player.speedY) != 768))
    {
      if ((player.type == 1) && (GameMidlet.isKeyRepeat(4)) && (player.flags[1] == 6)) {
        player.speedX = -640;
        if (player.sprite.sequence != 15) {
          player.sprite.setSequence(15, 0);
          return;
        }
      }
      else if ((player.type == 1) && (GameMidlet.isKeyRepeat(8)) && (player.flags[1] == 2)) {
        player.speedX = 640;
        if (player.sprite.sequence != 13) {
          player.sprite.setSequence(13, 0);
          return;
        }
      }
      else if ((player.type == 1) && (GameMidlet.isKeyRepeat(1)) && (player.flags[1] == 0)) {
        player.speedY = -640;
        if (player.sprite.sequence != 12) {
          player.sprite.setSequence(12, 0);
          return;
        }
      }
      else if ((player.type == 1) && (GameMidlet.isKeyRepeat(2)) && (player.flags[1] == 4)) {
        player.speedY = 640;
        if (player.sprite.sequence != 14) {
          player.sprite.setSequence(14, 0);
          return;
        }
      }
      else
      {
        if ((GameMidlet.isKeyDown(4)) && (!pushing) && ((player.speedX != -640) || (player.type != 1)) && ((player.speedX != -256) || (player.type != 2) || ((player.type == 2) && (slowOverride)))) {
          player.speedX = -512;
        } else if ((GameMidlet.isKeyDown(8)) && (!pushing) && ((player.speedX != 640) || (player.type != 1)) && ((player.speedX != 256) || (player.type != 2) || ((player.type == 2) && (slowOverride)))) {
          player.speedX = 512;
        } else if ((!GameMidlet.isKeyDown(4)) && 
          (!GameMidlet.isKeyDown(8))) {
          player.speedX = 0;
        }
        
        int i = getTileAt(player.getTileY(), player.getTileX());
        
        // On a tile of duration 30 the horizontal input applies but the vertical input is skipped.
        if ((i != -1) && 
          (getTileSet(i).getSequenceDuration(i % 200) == 30))
        {
          return;
        }
        
        if ((GameMidlet.isKeyDown(1)) && (!pushing) && ((player.speedY != -640) || (player.type != 1)) && ((player.speedY != -256) || (player.type != 2) || ((player.type == 2) && (slowOverride)))) {
          player.speedY = -512;
          return;
        }
        if ((GameMidlet.isKeyDown(2)) && (!pushing) && ((player.speedY != 640) || (player.type != 1)) && ((player.speedY != 256) || (player.type != 2) || ((player.type == 2) && (slowOverride)))) {
          player.speedY = 512;
          return;
        }
        if ((!GameMidlet.isKeyDown(1)) && 
          (!GameMidlet.isKeyDown(2)))
        {
          player.speedY = 0;
        }
      }
    }
  }
  
  /**
   * Actor positions are 8.8 fixed point and tiles are 8 px. Facing codes are 0 up, 2 right, 4 down
   * and 6 left, and this steps one tile that way. Off-map gives -1.
   */
  private static int getFrontTileId(Actor paramActor)
  {
    int n = (paramActor.posY >> 8) / 8;
    int i1 = (paramActor.posX >> 8) / 8;
    switch (paramActor.flags[1]) {
    case 0: 
      n--;
      break;
    case 4: 
      n++;
      break;
    case 6: 
      i1--;
      break;
    case 2: 
      i1++;
      break;
    default: 
      break;
    }
    
    return getTileAt(n, i1);
  }
  
  private static int getBackTileId(Actor paramActor)
  {
    int n = (paramActor.posY >> 8) / 8;
    int i1 = (paramActor.posX >> 8) / 8;
    switch (paramActor.flags[1]) {
    case 0: 
      n++;
      break;
    case 4: 
      n--;
      break;
    case 6: 
      i1++;
      break;
    case 2: 
      i1--;
      break;
    default: 
      break;
    }
    
    return getTileAt(n, i1);
  }
  
  public static void killPlayer()
  {
    if (endTimer == -1)
      endTimer = GameMidlet.frameCounter;
    player.speedX = 0;
    player.speedY = 0;
    player.health = 0;
    
    showCounter = true;
    playerDown = true;
  }
  
  /**
   * Gathers actors whose boxes overlap a 32x32 px square centred on the player (±4096 in 8.8).
   */
  private void collectNearby()
  {
    if (player == null) {
      return;
    }
    
    int l1 = player.posX - 4096;
    int l2 = player.posY - 4096;
    
    nearbyActors.removeAllElements();
    
    for (int n = 0; n < visibleActors.size(); n++) {
      Actor localActor = (Actor)visibleActors.elementAt(n);
      
      if ((localActor != player) && 
        (GameMidlet.rectsOverlap(l1, l2, 8192, 8192, localActor.posX + localActor.offsetX, localActor.posY + localActor.offsetY, localActor.width, localActor.height)))
      {
        nearbyActors.addElement(localActor);
      }
    }
    
    for (int n = 0; n < groundActors.size(); n++) {
      Actor localActor = (Actor)groundActors.elementAt(n);
      
      if ((localActor != player) && 
        (GameMidlet.rectsOverlap(l1, l2, 8192, 8192, localActor.posX + localActor.offsetX, localActor.posY + localActor.offsetY, localActor.width, localActor.height)))
      {
        nearbyActors.addElement(localActor);
      }
    }
  }
  
  private Vector collectAdjacent(Actor paramActor)
  {
    Vector localVector = new Vector();
    
    for (int n = 0; n < nearbyActors.size(); n++) {
      Actor localActor = (Actor)nearbyActors.elementAt(n);
      
      if (localActor.category == 1)
        switch (paramActor.flags[1]) {
        case 0: 
          if (localActor.posY < paramActor.posY) {
            localVector.addElement(localActor);
          }
          break;
        case 2: 
          if (localActor.posX > paramActor.posX) {
            localVector.addElement(localActor);
          }
          break;
        case 4: 
          if (localActor.posY > paramActor.posY) {
            localVector.addElement(localActor);
          }
          break;
        case 6: 
          if (localActor.posX < paramActor.posX) {
            localVector.addElement(localActor);
          }
          break;
        default: 
          break;
        }
    }
    return localVector;
  }
  
  /**
   * Rebuilds the draw lists every frame. Ground types go unsorted. The others are put in by
   * ascending y so that lower actors draw on top. In the swamp, y sorting stops and only swampLeft
   * is put before the player.
   */
  private void sortActors()
  {
    visibleActors.removeAllElements();
    groundActors.removeAllElements();
    
    for (int n = 0; n < actors.size(); n++) {
      Actor localActor1 = (Actor)actors.elementAt(n);
      
      if (localActor1.isOnScreen())
        if (GameMidlet.indexOfByte(ResourceArrays.paletteData, localActor1.type) != -1)
          groundActors.addElement(localActor1);
        else if (visibleActors.size() != 0)
        {
          boolean localObject = false;
          for (int i = 0; i < visibleActors.size(); i++) {
            Actor localActor2 = (Actor)visibleActors.elementAt(i);
            if (inSwamp) {
              if (((localActor2 != player) || ((localActor1 != swampRight) && (localActor1 != swampFront))) && (localActor2 == player) && (localActor1 == swampLeft)) {
                visibleActors.insertElementAt(localActor1, i);
                
                localObject = true;
                break;
              }
            } else if (localActor1.posY < localActor2.posY) {
              visibleActors.insertElementAt(localActor1, i);
              
              localObject = true;
              break;
            }
          }
          if (!localObject) {
            visibleActors.addElement(localActor1);
          }
        } else {
          visibleActors.addElement(localActor1);
        }
    }
  }
  
  private void updateCamera(boolean paramBoolean)
  {
    if (this.cameraTarget != null) {
      int i;
      int j;
      if (this.cameraTarget.sprite != null) {
        i = this.cameraTarget.sprite.offsetX - GameCanvas.screenWidth / 2;
        j = this.cameraTarget.sprite.offsetY - GameCanvas.screenHeight / 2;
      } else {
        i = toPixels(this.cameraTarget.posX >> 8) - GameCanvas.screenWidth / 2;
        j = toPixels(this.cameraTarget.posY >> 8) - GameCanvas.screenHeight / 2;
      }
      // The camera scrolls until it reaches the target, held to the map's edges as the camera is.
      // After that, the first frame at rest releases any blocked camera script, and later frames
      // reset the scroll mode.
      i = Math.max(Math.min(i, mapPixelWidth - GameCanvas.screenWidth), 0);
      j = Math.max(Math.min(j, mapPixelHeight - viewHeight), 0);
      if ((camera[0] != i) || (camera[1] != j)) {
        GameMidlet.layoutRect(camera, GameCanvas.screenWidth, viewHeight, 0, 0, i, j, mapPixelWidth, mapPixelHeight, paramBoolean, fitsWidth, fitsHeight, this.cameraMode);
      }
      else if (this.pendingScript != null) {
        this.pendingScript[5] = -1;
        this.pendingScript = null;
      } else {
        this.cameraMode = -1;
      }
    }
  }
  
  /**
   * Queued actors join the scene only at a flush. Passing false lets map loading batch them and
   * flush once.
   */
  private void addActor(Actor paramActor, boolean paramBoolean)
  {
    actorsToAdd.addElement(paramActor);
    
    if (paramBoolean) {
      flushAdded();
    }
  }
  
  private void flushAdded() {
    if (actorsToAdd.size() == 0) {
      return;
    }
    Actor localActor;
    for (int n = 0; n < actorsToAdd.size(); n++) {
      localActor = (Actor)actorsToAdd.elementAt(n);
      localActor.snapToPosition();
      actors.addElement(localActor);
    }
    
    actorsToAdd.removeAllElements();
  }
  
  private void removeActor(Actor paramActor, boolean paramBoolean)
  {
    actorsToRemove.addElement(paramActor);
    
    if (paramBoolean) {
      flushRemoved();
    }
  }
  
  private void flushRemoved() {
    if (actorsToRemove.size() == 0) {
      return;
    }
    
    for (int m = 0; m < actorsToRemove.size(); m++) {
      actors.removeElement(actorsToRemove.elementAt(m));
    }
    
    actorsToRemove.removeAllElements();
  }
  
  private Actor findActorAt(int paramInt1, int paramInt2)
  {
    for (int m = 0; m < actors.size(); m++) {
      Actor localActor = (Actor)actors.elementAt(m);
      
      if ((localActor.getTileY() == paramInt1) && (localActor.getTileX() == paramInt2)) {
        return localActor;
      }
    }
    return null;
  }
  
  public static int toTileIndex(int paramInt, boolean paramBoolean)
  {
    if (paramBoolean) {
      paramInt >>= 8;
    }
    // Floor division: -1 px gives tile -1 and not 0.
    return paramInt / 8 - ((paramInt < 0) && (paramInt % 8 != 0) ? 1 : 0);
  }
  
  private void loadMap(int paramInt)
  {
    try
    {
      DataInputStream localObject = new DataInputStream(new ByteArrayInputStream(ResourceCache.loadResource(new StringBuffer().append("level").append(paramInt).append("_1.rms").toString())));
      
      // Loading a map saves progress at once, so highestLevel never decreases.
      if (highestLevel < levelIndex) {
        highestLevel = levelIndex;
      }
      GameMidlet.saveData[0] = ((byte)highestLevel);
      
      GameMidlet.writeRecord(1);
      
      actors.removeAllElements();
      actorsToAdd.removeAllElements();
      actorsToRemove.removeAllElements();
      visibleActors.removeAllElements();
      groundActors.removeAllElements();
      nearbyActors.removeAllElements();
      
      levelWon = false;
      paused = false;
      
      endTimer = -1;
      observing = false;
      
      levelType = localObject.readByte();
      
      localObject.readByte();
      
      loadTileSets(tileSetNames[0]);
      
      mapRows = localObject.readByte();
      mapColumns = localObject.readByte();
      
      // Map size in px is rows/columns × 8. For example 30 columns give 240 px, and a map that
      // fits the screen in an axis does not scroll in it.
      mapPixelWidth = (mapColumns * tileSize);
      mapPixelHeight = (mapRows * tileSize);
      
      this.fitsWidth = (mapPixelWidth <= GameCanvas.screenWidth);
      this.fitsHeight = (mapPixelHeight <= viewHeight);
      
      tiles = new short[mapRows * mapColumns];
      for (int i = 0; i < tiles.length; i++) {
        tiles[i] = localObject.readShort();
      }
      
      short j = localObject.readShort();
      
      for (int m = 0; m < j; m++) {
        short n = localObject.readShort();
        
        short i1 = localObject.readShort();
        short i2 = localObject.readShort();
        
        byte i3 = localObject.readByte();
        
        Actor localActor = Actor.fromPixels(i1, i2);
        // Map object kind 1 is a tree, 2 is a pushable stone and 0 is skipped. Unknown kinds are
        // skipped without being added.
        if (n != 0) {
          if (n == 1) {
            localActor.sprite = new Sprite(spriteNames[5]);
            localActor.type = 5;
            localActor.sprite.setSequence(i3, 0);
          } else {
            if (n != 2) {
              continue;
            }
            localActor.sprite = new Sprite(spriteNames[4]);
            localActor.type = 4;
            localActor.flags = new byte[2];
            localActor.sprite.setSequence(i3, 0);
            localActor.category = 1;
          }
          addActor(localActor, false);
        }
      }
      
      localObject.readByte();
      
      byte i2 = localObject.readByte();
      if (i2 == 0) {
        byte i3 = localObject.readByte();
        for (int n = 0; n < i3; n++) {
          localObject.readByte();
          localObject.readByte();
        }
      }
      
      localObject.close();
      
      System.gc();
      
      inputLocked = false;
      
      // Each level has one character: elephant on 0, 3, 6, tiger on 1, 4, 7, Sid on 2, 5, 8. The
      // facing blocks below dereference only the character made for that level.
      if ((levelIndex != 1) && (levelIndex != 2) && (levelIndex != 4) && (levelIndex != 5) && (levelIndex != 7) && (levelIndex != 8))
      {
        this.elephant = Actor.create(0, 0);
        this.elephant.category = 1;
        this.elephant.initFlags();
        this.elephant.sprite = new Sprite(spriteNames[0]);
        this.elephant.type = 0;
        this.elephant.refresh();
        this.elephant.flags[1] = 2;
        this.elephant.health = 8;
        addActor(this.elephant, false);
        spriteRegistry.put(new Integer("player_elephant".hashCode()), this.elephant);
        
        player = this.elephant;
      }
      
      if ((levelIndex != 0) && (levelIndex != 2) && (levelIndex != 3) && (levelIndex != 5) && (levelIndex != 6) && (levelIndex != 8))
      {
        this.tiger = Actor.create(50, 0);
        this.tiger.category = 1;
        this.tiger.initFlags();
        this.tiger.sprite = new Sprite(spriteNames[1]);
        this.tiger.type = 1;
        this.tiger.refresh();
        this.tiger.flags[1] = 2;
        this.tiger.health = 8;
        addActor(this.tiger, false);
        spriteRegistry.put(new Integer("player_tiger".hashCode()), this.tiger);
        
        player = this.tiger;
      }
      
      if ((levelIndex != 0) && (levelIndex != 1) && (levelIndex != 3) && (levelIndex != 4) && (levelIndex != 6) && (levelIndex != 7))
      {
        this.sid = Actor.create(100, 0);
        this.sid.category = 1;
        this.sid.initFlags();
        this.sid.sprite = new Sprite(spriteNames[2]);
        this.sid.type = 2;
        this.sid.refresh();
        this.sid.flags[1] = 2;
        this.sid.health = 8;
        addActor(this.sid, false);
        spriteRegistry.put(new Integer("player_sid".hashCode()), this.sid);
        
        player = this.sid;
      }
      
      this.cameraTarget = player;
      if (levelIndex == 3) {
        this.elephant.flags[1] = 2;
      } else if (levelIndex == 0) {
        this.elephant.flags[1] = 4;
      } else if (levelIndex == 6) {
        this.elephant.flags[1] = 6;
      }
      if (levelIndex == 1) {
        this.tiger.flags[1] = 0;
      } else if (levelIndex == 4) {
        this.tiger.flags[1] = 2;
      } else if (levelIndex == 7) {
        this.tiger.flags[1] = 6;
      }
      if (levelIndex == 2) {
        this.sid.flags[1] = 0;
      } else if ((levelIndex == 5) || (levelIndex == 8))
        this.sid.flags[1] = 6;
      observer = Actor.create(0, 0);
      observer.category = 1;
      observer.initFlags();
      observer.sprite = new Sprite(spriteNames[7]);
      observer.type = 7;
      observer.sprite.visible = false;
      observer.flags[1] = 2;
      addActor(observer, false);
      
      if (levelType == 0)
      {
        swampFront = Actor.create(0, -5);
        swampFront.category = 1;
        swampFront.flags = new byte[2];
        swampFront.sprite = new Sprite(spriteNames[6]);
        swampFront.type = 6;
        swampFront.sprite.visible = false;
        
        swampLeft = Actor.create(0, -5);
        swampLeft.category = 1;
        swampLeft.flags = new byte[2];
        swampLeft.sprite = new Sprite(spriteNames[6]);
        swampLeft.type = 6;
        swampLeft.sprite.visible = false;
        
        swampRight = Actor.create(0, -5);
        swampRight.category = 1;
        swampRight.flags = new byte[2];
        swampRight.sprite = new Sprite(spriteNames[6]);
        swampRight.type = 6;
        swampRight.sprite.visible = false;
        
        addActor(swampFront, false);
        addActor(swampLeft, false);
        addActor(swampRight, false);
      }
      
      flushAdded();
      sortActors();
    }
    catch (Exception localException)
    {
    }
    
    updateCamera(true);
  }
  
  private void checkEnd() {
    // A win needs at least one target, so a level with none never wins by collecting.
    if (((collectedCount == targetCount) && (collectedCount != 0)) || ((GameMidlet.cheatActive) && (GameMidlet.isKeyDown(16384))))
    {
      if (endTimer == -1) {
        endTimer = GameMidlet.frameCounter;
        levelWon = true;
        
        GameMidlet.clearKeys();
      }
    } else if ((timeLimit - (GameMidlet.frameCounter - timerStart) < 0) && (timeLimit != 0))
    {
      GameCanvas.playSound(65558);
      if (endTimer == -1)
        endTimer = GameMidlet.frameCounter;
    }
    if (endTimer != -1) {
      inputLocked = true;
      // The result screen or restart comes 20 frames after the end, so the win or lose banner has
      // time to show. A loss restarts the level and counts a retry.
      if ((GameMidlet.frameCounter > endTimer + 20) && (!levelFinished)) {
        if (levelWon) {
          endTimer = -1;
          
          levelFinished = true;
          
          GameCanvas.playSound(65564);
          return;
        }
        retries += 1;
        
        endTimer = -1;
        GameMidlet.releaseGame();
        GameMidlet.startLevel();
      }
    }
  }
  
  private void paintResults(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    
    MenuScreen.drawGradientBackground(paramGraphics);
    if (!GameMidlet.consumeAnyKey()) {
      paramGraphics.setColor(16777215);
      
      TextRenderer.drawText(2, paramGraphics, GameMidlet.strings[50], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 12, 14, 17);
      
      TextRenderer.drawText(2, paramGraphics, GameMidlet.strings[51], GameCanvas.screenWidth / 20, GameCanvas.screenHeight * 3 / 10, 20);
      
      // timeLimit and timeLeft are in frames. After /10 the display treats n as seconds: minutes
      // tens = n/600, minutes ones = n/60 % 10.
      int n = (timeLimit - timeLeft) / 10;
      if (n < 0) n = 0;
      
      TextRenderer.drawText(2, paramGraphics, new StringBuffer().append("").append(n / 600).toString(), GameCanvas.screenWidth * 3 / 4 - 24, GameCanvas.screenHeight * 3 / 10, 17);
      
      TextRenderer.drawText(2, paramGraphics, new StringBuffer().append("").append(n / 60 % 10).toString(), GameCanvas.screenWidth * 3 / 4 - 12, GameCanvas.screenHeight * 3 / 10, 17);
      
      TextRenderer.drawText(2, paramGraphics, ":", GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight * 3 / 10, 17);
      
      TextRenderer.drawText(2, paramGraphics, new StringBuffer().append("").append(n % 60 / 10).toString(), GameCanvas.screenWidth * 3 / 4 + 12, GameCanvas.screenHeight * 3 / 10, 17);
      
      TextRenderer.drawText(2, paramGraphics, new StringBuffer().append("").append(n % 60 % 10).toString(), GameCanvas.screenWidth * 3 / 4 + 24, GameCanvas.screenHeight * 3 / 10, 17);
      
      TextRenderer.drawText(2, paramGraphics, GameMidlet.strings[53], GameCanvas.screenWidth / 20, GameCanvas.screenHeight * 5 / 10 - 6, 20);
      
      TextRenderer.drawText(2, paramGraphics, new StringBuffer().append("").append(retries).toString(), GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight * 5 / 10 - 6, 17);
      
      String str = "D";
      // Score = 100 - (time percent + 2 × missed bonus + 15 × retries)/3. For example, half the
      // time with nothing else gives 100 - 50/3 = 84, an A. Without a time limit the time counts 0.
      int i = 100 - ((timeLimit == 0 ? 0 : n * 100 / (timeLimit / 10)) + (bonusMax - bonusScore) * 2 + retries * 15) / 3;
      
      if (i >= 75) {
        str = "A";
      }
      else if (i >= 50) {
        str = "B";
      }
      else if (i >= 25) {
        str = "C";
      }
      
      TextRenderer.drawText(2, paramGraphics, GameMidlet.strings[54], GameCanvas.screenWidth / 20, GameCanvas.screenHeight * 7 / 11, 20);
      
      TextRenderer.drawText(2, paramGraphics, new StringBuffer().append("").append(str).toString(), GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight * 7 / 11, 17);
      
      if (GameMidlet.frameCounter % 10 < 5)
      {
        TextRenderer.drawText(1, paramGraphics, GameMidlet.strings[39], GameCanvas.screenWidth / 2, GameCanvas.screenHeight * 8 / 10, 17);
      }
      return;
    }
    
    // record[1] holds bonus points below 100 and record[2] counts the hundreds, up to 9. After
    // that the points cap at 99.
    if (GameMidlet.saveData[1] + bonusScore >= 100)
    {
      if (GameMidlet.saveData[2] >= 9)
      {
        GameMidlet.saveData[1] = 99;
      }
      else
      {
        GameMidlet.saveData[1] = ((byte)((GameMidlet.saveData[1] + bonusScore) % 100));
        GameMidlet.saveData[2]++;
      }
    }
    else {
      GameMidlet.saveData[1] += (byte)bonusScore;
    }
    GameMidlet.writeRecord(1);
    
    levelFinished = false;
    retries = 0;
    
    timeLeft = 0;
    bonusMax = 0;
    
    GameMidlet.releaseGame();
    // Trial mode runs only levels 0–2. The full game ends after level 8.
    if (GameMidlet.demoMode) {
      if (levelIndex < 2) {
        levelIndex += 1;
        GameMidlet.startLevel();
        return;
      }
      GameMidlet.loadSprites();
      GameMidlet.showScreen(GameMidlet.endMenu);
      return;
    }
    if (levelIndex < 8) {
      levelIndex += 1;
      GameMidlet.startLevel();
      return;
    }
    GameMidlet.loadSprites();
    GameMidlet.initMainMenus();
    GameMidlet.showScreen(GameMidlet.mainMenu);
    GameMidlet.currentMenu.selectedIndex = 0;
  }
  
  private static boolean inBounds(int paramInt1, int paramInt2) {
    if ((paramInt1 >= 0) && (paramInt1 <= mapRows - 1) && (paramInt2 >= 0) && (paramInt2 <= mapColumns - 1))
    {
      return true;
    }
    
    return false;
  }
  
  public static int getTileAt(int paramInt1, int paramInt2)
  {
    if (!inBounds(paramInt1, paramInt2)) {
      return -1;
    }
    return tiles[(paramInt1 * mapColumns + paramInt2)];
  }
  
  /**
   * A tile id is set × 200 + index. Set 0 is levelTiles, and any other set uses sharedTiles.
   */
  private static Sprite getTileSet(int paramInt)
  {
    int m = paramInt / 200;
    
    Sprite localObject;
    if (m == 0) {
      localObject = levelTiles;
    } else
      localObject = sharedTiles;
    return localObject;
  }
  
  /**
   * Walkability is keyed on the tile sequence duration used as a kind code. Stones (type 4) cannot
   * cross 320. The tiger passes one-way tiles 240/260/270/250 only when facing and moving that
   * way. Sid passes 580–630.
   */
  public static boolean isWalkable(Actor paramActor, int paramInt1, int paramInt2) {
    if (!inBounds(paramInt1, paramInt2)) {
      return false;
    }
    short s1 = tiles[(paramInt1 * mapColumns + paramInt2)];
    
    if (s1 != -1) {
      int m = getTileSet(s1).getSequenceDuration(s1 % 200);
      
      if ((m == 320) && (paramActor.type == 4))
        return false;
      if ((m == 10) || (m == 30) || (m == 300) || (m == 550) || (m == 320) || (m == 350) || (m == 360) || (m == 450))
        return true;
      if ((player != null) && (player.type == 1))
      {
        if ((player.sprite.sequence >= 8) && (player.sprite.sequence <= 11)) {
          return true;
        }
        if (((player.flags[1] == 2) && (m == 240) && (player.speedX >= 0)) || ((player.flags[1] == 6) && (m == 260) && (player.speedX <= 0)) || ((player.flags[1] == 4) && (m == 270) && (player.speedY >= 0)) || ((player.flags[1] == 0) && (m == 250) && (player.speedY <= 0)))
        {
          return true;
        }
      }
      else if ((player != null) && (player.type == 2) && 
        (m >= 580) && (m <= 630))
      {
        return true;
      }
    }
    
    return false;
  }
  
  public static boolean isSpecialTile(int paramInt)
  {
    for (int m = 0; m < ResourceArrays.shortData.length; m++) {
      if (paramInt == ResourceArrays.shortData[m]) {
        return true;
      }
    }
    return false;
  }
  
  public static int toPixels(int paramInt)
  {
    if (tileSize == 8) {
      return paramInt;
    }
    return paramInt * tileSize / 8;
  }
  
  public static int fromScreen(int paramInt)
  {
    if (tileSize == 8) {
      return paramInt;
    }
    return paramInt * 8 / tileSize;
  }
  
  /**
   * Only the elephant pushes stones, and only straight along one axis while the stone is at rest.
   * Both then move at 256 and pushing blocks walk-speed changes.
   */
  private static void tryPush(Actor paramActor)
  {
    if ((paramActor.type == 4) && (player.type == 0)) {
      boolean bool1 = !(((player.flags[1] != 0) && (player.flags[1] != 4)) || (player.sprite.offsetX <= paramActor.sprite.offsetX + (paramActor.offsetX >> 8)) || (player.sprite.offsetX >= paramActor.sprite.offsetX + (paramActor.offsetX >> 8) + (paramActor.width >> 8)));
      
      boolean bool2 = bool1 || !(((player.flags[1] != 6) && (player.flags[1] != 2)) || (player.sprite.offsetY <= paramActor.sprite.offsetY + (paramActor.offsetY >> 8)) || (player.sprite.offsetY >= paramActor.sprite.offsetY + (paramActor.offsetY >> 8) + (paramActor.height >> 8)));
      
      if ((paramActor.type == 4) && (bool2) && (player.isMoving()) && ((player.speedX == 0) || (player.speedY == 0)) && (!paramActor.isMoving())) {
        paramActor.flags[1] = player.flags[1];
        if (player.speedX != 0)
          player.speedX = (player.speedX < 0 ? -256 : 256);
        if (player.speedY != 0) {
          player.speedY = (player.speedY < 0 ? -256 : 256);
        }
        paramActor.speedX = player.speedX;
        paramActor.speedY = player.speedY;
        paramActor.refresh();
        pushing = true;
      }
      return;
    }
  }
  
  private static Actor createBubble(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, boolean paramBoolean1, boolean paramBoolean2)
  {
    Actor localActor = Actor.create(paramInt1, paramInt2);
    localActor.initFlags();
    localActor.category = 5;
    localActor.toggles[2] = paramBoolean2;
    if (paramInt5 == 3) {
      localActor.setText(paramString, paramInt5);
    } else {
      localActor.setText(paramString, 1);
    }
    if (paramInt3 == -1) {
      localActor.values[4] = -1;
      localActor.values[5] = -1;
      
      localActor.flags[5] = -1;
    } else {
      if (paramInt4 < paramInt2) {
        localActor.flags[5] = 0;
      } else if (paramInt4 > paramInt2) {
        localActor.flags[5] = 4;
      } else if (paramInt3 < paramInt1) {
        localActor.flags[5] = 6;
      } else if (paramInt3 > paramInt1) {
        localActor.flags[5] = 2;
      }
      localActor.values[4] = (paramInt3 >> 8);
      localActor.values[5] = (paramInt4 >> 8);
    }
    localActor.toggles[0] = true;
    localActor.toggles[1] = paramBoolean1;
    return localActor;
  }
  
  private static Actor spawnActor(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    Actor localActor = Actor.createAtTile(paramInt3, paramInt4);
    localActor.category = 1;
    localActor.sprite = new Sprite(spriteNames[paramInt1]);
    localActor.type = paramInt1;
    localActor.animIndex = -1;
    localActor.sprite.setSequence(paramInt2, 0);
    return localActor;
  }
  
  public final void paint(Graphics paramGraphics)
  {
    int m = -camera[0];
    int n = -camera[1];
    
    paramGraphics.setColor(15182426);
    paramGraphics.fillRect(0, 0, GameCanvas.screenWidth, viewHeight);
    paramGraphics.setClip(0, 0, GameCanvas.screenWidth, viewHeight);
    
    int i1 = Math.max(0, camera[1] / tileSize);
    int i2 = Math.max(0, camera[0] / tileSize);
    
    int i3 = Math.min(mapRows - 1, (camera[1] + viewHeight) / tileSize);
    int i4 = Math.min(mapColumns - 1, (camera[0] + GameCanvas.screenWidth) / tileSize + 1);
    // lengths of pending runs of plain tiles that are filled as one rectangle
    int lightRun = 0;
    int darkRun = 0;
    for (int i7 = i1; i7 <= i3; i7++) {
      for (int j = i2; j <= i4; j++) {
        // Tile ids: set 0 is drawn while index < 136 and set 2 while index < 7. Set 1 is never
        // drawn here.
        short i = tiles[(i7 * mapColumns + j)];
        if (i == -1) {
          continue;
        }
        int i5 = i / 200;
        int i6 = i % 200;
        
        int k;
        if (i5 == 0) {
          k = 136;
        } else {
          k = 7;
        }
        if ((i5 == 1) || (i6 >= k)) {
          continue;
        }
        if (i5 == 2) {
          if (lightRun != 0) {
            paramGraphics.setColor(10663958);
            paramGraphics.fillRect((j - lightRun) * tileSize + m, i7 * tileSize + n, lightRun * 8, 8);
            lightRun = 0;
          }
          if (darkRun != 0) {
            paramGraphics.setColor(1790999);
            paramGraphics.fillRect((j - darkRun) * tileSize + m, i7 * tileSize + n, darkRun * 8, 8);
            darkRun = 0;
          }
          sharedTiles.frames[sharedTiles.partFrameIds[sharedTiles.sequences[i6][0]][0]].draw(paramGraphics, j * tileSize + m, i7 * tileSize + n, 0);
        }
        else if (i6 == 5)
        {
          // Runs of indices 5 and 118 are filled as rectangles. A run still open at the right edge
          // is flushed here. A run can also stay open across a row break and draw at the wrong
          // columns.
          if (j == i4) {
            paramGraphics.setColor(10663958);
            paramGraphics.fillRect((j - lightRun) * tileSize + m, i7 * tileSize + n, (lightRun + 1) * 8, 8);
            lightRun = 0;
          } else {
            lightRun++;
          }
        }
        else if (i6 == 118)
        {
          if (j == i4) {
            paramGraphics.setColor(1790999);
            paramGraphics.fillRect((j - darkRun) * tileSize + m, i7 * tileSize + n, (darkRun + 1) * 8, 8);
            darkRun = 0;
          } else {
            darkRun++;
          }
        } else if (i6 != 8)
        {
          if (lightRun != 0) {
            paramGraphics.setColor(10663958);
            paramGraphics.fillRect((j - lightRun) * tileSize + m, i7 * tileSize + n, lightRun * 8, 8);
            lightRun = 0;
          }
          if (darkRun != 0) {
            paramGraphics.setColor(1790999);
            paramGraphics.fillRect((j - darkRun) * tileSize + m, i7 * tileSize + n, darkRun * 8, 8);
            darkRun = 0;
          }
          levelTiles.frames[levelTiles.partFrameIds[levelTiles.sequences[i6][0]][0]].draw(paramGraphics, j * tileSize + m, i7 * tileSize + n, 0);
        }
      }
    }
    
    for (int j = 0; j < groundActors.size(); j++) {
      ((Actor)groundActors.elementAt(j)).render(paramGraphics, m, n);
    }
    
    for (int j = 0; j < visibleActors.size(); j++) {
      ((Actor)visibleActors.elementAt(j)).render(paramGraphics, m, n);
    }
    
    if (observing)
    {
      observer.sprite.frames[0].draw(paramGraphics, GameCanvas.screenWidth / 2 + observer.sprite.partOffsetX[0][0], (GameCanvas.screenHeight - 22) / 12 + observer.sprite.partOffsetY[0][0] + (GameMidlet.frameCounter % 9 < 4 ? 0 : 3));
      
      observer.sprite.frames[1].draw(paramGraphics, GameCanvas.screenWidth * 11 / 12 + observer.sprite.partOffsetX[1][0] + (GameMidlet.frameCounter % 9 < 4 ? 0 : 3), (GameCanvas.screenHeight - 22) / 2 + observer.sprite.partOffsetY[1][0]);
      
      observer.sprite.frames[2].draw(paramGraphics, GameCanvas.screenWidth / 2 + observer.sprite.partOffsetX[2][0], (GameCanvas.screenHeight - 22) * 11 / 12 + observer.sprite.partOffsetY[2][0] + (GameMidlet.frameCounter % 9 < 4 ? 0 : -3));
      
      observer.sprite.frames[3].draw(paramGraphics, GameCanvas.screenWidth / 12 + observer.sprite.partOffsetX[3][0] + (GameMidlet.frameCounter % 9 < 4 ? 0 : -3), (GameCanvas.screenHeight - 22) / 2 + observer.sprite.partOffsetY[3][0]);
    }
    
    paramGraphics.setColor(16777215);
    
    // The clock counts down only during live play. Pause, cutscenes and the win state freeze
    // timeLeft, and update and runScripts then move timerStart to match.
    if (timeLimit != 0) {
      if ((!levelFinished) && (GameMidlet.state != 110) && (!cutscene) && (!levelWon)) {
        timeLeft = (timeLimit - (GameMidlet.frameCounter - timerStart));
      }
      
      if (timeLeft >= 0) {
        int i8 = timeLeft / 10;
        
        TextRenderer.drawText(2, paramGraphics, new StringBuffer().append("").append(i8 / 600).toString(), 94, 2, 17);
        
        TextRenderer.drawText(2, paramGraphics, new StringBuffer().append("").append(i8 / 60 % 10).toString(), 100, 2, 17);
        
        TextRenderer.drawText(2, paramGraphics, ":", 106, 2, 17);
        
        TextRenderer.drawText(2, paramGraphics, new StringBuffer().append("").append(i8 % 60 / 10).toString(), 115, 2, 17);
        
        TextRenderer.drawText(2, paramGraphics, new StringBuffer().append("").append(i8 % 60 % 10).toString(), 121, 2, 17);
      }
    }
    
    if (speechBubble != null) {
      speechBubble.render(paramGraphics, m, n);
    }
    
    if ((!EditorTools.enabled) && (!levelFinished) && (!paused))
    {
      paintCounter(paramGraphics);
      GameMidlet.drawSoftKeys(paramGraphics, 4);
    }
    
    if (endTimer != -1) {
      if (levelWon)
      {
        paramGraphics.setClip(0, 0, GameCanvas.screenWidth, viewHeight);
        
        MenuScreen.drawBar(paramGraphics, GameCanvas.thirdHeight, 25);
        
        TextRenderer.drawText(2, paramGraphics, GameMidlet.getString(48), GameCanvas.screenWidth / 2, GameCanvas.listTop, 110, 14, 17);
      }
      else {
        paramGraphics.setClip(0, 0, GameCanvas.screenWidth, viewHeight);
        
        MenuScreen.drawBar(paramGraphics, GameCanvas.thirdHeight, 25);
        
        TextRenderer.drawText(2, paramGraphics, GameMidlet.getString(49), GameCanvas.screenWidth / 2, GameCanvas.listBottom, 110, 14, 17);
      }
    }
    
    if (levelFinished) {
      paintResults(paramGraphics);
    }
    
    if (GameMidlet.cheatActive) {
      paramGraphics.setColor(16711680);
      paramGraphics.drawString("GOD", 5, 5, 0);
    }
  }
  
  /**
   * Width and height of -1 are measured from the text. Anchor bits 8/1 shift x (right/centre) and
   * 32/2 shift y (bottom/centre), then the box is clamped 3 px inside the screen. The arrow side
   * follows facing codes 4, 0, 6, 2.
   */
  public static void drawBox(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, String[] paramArrayOfString, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9, boolean paramBoolean)
  {
    if (paramInt3 == -1)
      paramInt3 = TextRenderer.textWidth(0, paramArrayOfString[0]) + 8;
    if (paramInt4 == -1)
      paramInt4 = Math.min(paramArrayOfString.length, paramInt5) * TextRenderer.fontHeights[0] + 8;
    if ((paramInt7 & 0x8) > 0) {
      paramInt1 -= paramInt3;
    } else if ((paramInt7 & 0x1) > 0) {
      paramInt1 -= paramInt3 / 2;
    }
    if ((paramInt7 & 0x20) > 0) {
      paramInt2 -= paramInt4;
    } else if ((paramInt7 & 0x2) > 0) {
      paramInt2 -= paramInt4 / 2;
    }
    if (paramInt1 < 0)
      paramInt1 = 3;
    else if (paramInt1 + paramInt3 > GameCanvas.screenWidth) {
      paramInt1 = GameCanvas.screenWidth - 3 - paramInt3;
    }
    paramGraphics.setColor(0);
    paramGraphics.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);
    paramGraphics.setColor(15132390);
    paramGraphics.fillRect(paramInt1 + 2, paramInt2 + 2, paramInt3 - 4, paramInt4 - 4);
    
    if (paramBoolean) {
      int j = paramInt2 + 5;
      int k = 0;
      for (int m = paramInt6; (k < paramInt5) && (m < paramArrayOfString.length); m++, k++) {
        paramGraphics.setColor(0);
        TextRenderer.drawText(0, paramGraphics, paramArrayOfString[m], paramInt1 + paramInt3 / 2, j, 17);
        
        j += TextRenderer.fontHeights[0];
      }
    }
    if ((paramBoolean) && (paramInt8 != -1)) {
      int m;
      if (paramInt9 == 4) {
        m = Math.max(paramInt1 + 3, paramInt8);
        arrows[0].draw(paramGraphics, m + arrows[0].width / 2, paramInt2 + paramInt4 - 2, 17);
        return;
      }
      if (paramInt9 == 0) {
        m = Math.max(paramInt1 + 3, paramInt8);
        arrows[1].draw(paramGraphics, m + arrows[0].width / 2, paramInt2 + 2, 33);
        return;
      }
      if (paramInt9 == 6) {
        m = Math.max(paramInt2 + 3, paramInt8);
        arrows[2].draw(paramGraphics, paramInt1 + 2, m + arrows[0].height / 2, 10);
        return;
      }
      if (paramInt9 == 2) {
        m = Math.max(paramInt2 + 3, paramInt8);
        arrows[3].draw(paramGraphics, paramInt1 + paramInt3 - 2, m + arrows[0].height / 2, 6);
      }
    }
  }
  
  private void paintCounter(Graphics paramGraphics) {
    paramGraphics.setClip(0, viewHeight - 3, GameCanvas.screenWidth, 25);
    if (showCounter) {
      int m = GameCanvas.screenHeight - 20 - 3;
      paramGraphics.setColor(6601187);
      paramGraphics.fillRect(0, m, GameCanvas.screenWidth, 20);
      paramGraphics.setColor(4235749);
      paramGraphics.drawLine(0, m, GameCanvas.screenWidth, m);
      paramGraphics.drawLine(0, m + 20, GameCanvas.screenWidth, m + 20);
      m++;
      paramGraphics.setColor(19917);
      paramGraphics.drawLine(0, m, GameCanvas.screenWidth, m);
      paramGraphics.drawLine(0, m + 20, GameCanvas.screenWidth, m + 20);
      m++;
      paramGraphics.setColor(256);
      paramGraphics.drawLine(0, m, GameCanvas.screenWidth, m);
      paramGraphics.drawLine(0, m + 20, GameCanvas.screenWidth, m + 20);
      // The counter icon and text use fixed coordinates, not coordinates derived from
      // GameCanvas.screenHeight.
      GameMidlet.loadingSprite.draw(paramGraphics, 42, 145);
      
      TextRenderer.drawText(2, paramGraphics, new StringBuffer().append("").append(collectedCount).append(" / ").append(targetCount).toString(), 57, 142, 20);
    }
  }
}
