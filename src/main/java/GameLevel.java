/*
 * Runs one level of a tile-based game: it loads the level in stages, reads the level's script file
 * and its map, and then, each frame, updates on-screen actors, steps the scripts, reads input,
 * moves the camera and paints the map, the actors, the HUD and the end screens. Most shared state
 * is static (map tiles, camera, player, timers, swamp and dialog flags), so Actor and other
 * classes can read it, and the constructor hands this instance to Actor.world. load() must be
 * called repeatedly until GameMidlet.screenPosition reaches 10 before update(), handleInput() or
 * paint() can use the Vectors and tables it creates, and unload() drops that data again. Scripts
 * are int[][] tables stepped by runScripts, tickScript and executeCommand. Their commands create
 * actors, zones, dialogs and camera moves, and a command can block its script until a delay, a
 * dialog, a condition or the camera finishes.
 */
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
  /**
   * Height in pixels of the map view above the bottom HUD strip. initLayout sets it to the screen
   * height minus 22, paint clips to it and updateCamera clamps the camera's y against it.
   */
  public static int viewHeight;
  /**
   * Pixel position of the view's top-left corner inside the map, x then y. paint draws every tile
   * and actor offset by its negation, and updateCamera moves it through GameMidlet.layoutRect.
   */
  public static int[] camera = new int[2];
  /**
   * Set by loadMap when the whole map fits the view along that axis. Both flags are only handed on
   * to GameMidlet.layoutRect.
   */
  public boolean fitsWidth;
  public boolean fitsHeight;
  /**
   * Passed to layoutRect as its last argument, with -1 meaning no value. Opcode 1 sets it to 1, 3
   * or 5, and updateCamera puts it back to -1 once the camera is at rest and no script is waiting
   * on it.
   */
  public int cameraMaxStep = -1;
  /**
   * Selects the levelN.script file, which character loadMap creates, and the time limit.
   * paintResults advances it to at most 8, or to at most 2 in demo mode.
   */
  public static int levelIndex;
  public static int highestLevel;
  /**
   * Read from the map file. The values 0, -1 and -2 pick which tile ids count as climbing or leap
   * tiles in handleInput, and loadMap creates the swamp overlay actors only when it is 0.
   */
  public static int levelType;
  /**
   * Row-major map with mapColumns entries per row, so cell (row, col) is at row * mapColumns +
   * col. -1 marks an empty cell. value / 200 picks the tile set and value % 200 the sequence
   * inside it, e.g. 405 is set 2, index 5.
   */
  public static short[] tiles;
  public static int mapRows;
  public static int mapColumns;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  /**
   * Character currently under control. loadMap creates the elephant, the tiger and the sid in that
   * order and keeps the last one created. It is null while observe mode holds the character in
   * savedPlayer.
   */
  public static Actor player;
  public Actor elephant;
  public Actor tiger;
  public Actor sid;
  /**
   * Hidden actor that takes the camera in observe mode. handleInput moves it to the player's tile,
   * and update parks it at tile column -5 when observe mode ends.
   */
  public static Actor observer;
  public Actor savedPlayer;
  /**
   * All live actors. Additions and removals are queued in the next two Vectors and applied by
   * flushAdded and flushRemoved, so callers can defer changes until a flush.
   */
  public Vector actors;
  public Vector actorsToAdd;
  public Vector actorsToRemove;
  /**
   * On-screen actors that are not ground types, rebuilt each frame by sortActors in ascending
   * posY. paint draws them after the ground actors, so lower actors cover higher ones.
   */
  public Vector visibleActors;
  /**
   * On-screen actors whose type is listed in ResourceArrays.groundTypes. They update and paint
   * before visibleActors.
   */
  public Vector groundActors;
  public Actor cameraTarget;
  public Actor activeScriptActor;
  /**
   * Actors overlapping a 32x32-pixel box centred on the player, refilled by collectNearby each
   * update and filtered by collectAdjacent for pushing.
   */
  public Vector nearbyActors;
  public Vector adjacentActors = new Vector();
  /**
   * Tile entry returned by player.nextTile, or by currentTile for some sid tiles. Index 2 holds
   * the tile id that handleInput tests, and the field is nulled again once it has been handled.
   */
  public int[] action;
  /**
   * checkCondition's type-2 test passes only while this refers to the very same int[] object as
   * the zone being tested.
   */
  public int[] actionTrigger;
  /**
   * Maps Integer ids to actors. Keys are the ids given by script opcode 4, or the hashCode of
   * "player_elephant", "player_tiger" or "player_sid" for the playable characters.
   */
  public static Hashtable actorRegistry;
  /**
   * Zone id to {firstRow, firstCol, lastRow, lastCol} in tile units, added and removed by script
   * opcode 11.
   */
  public Hashtable zones;
  /**
   * Scripts that runScripts steps each call. Follow-ups are appended to it, and scripts that
   * neither repeat nor have an owner are removed when they finish.
   */
  public Vector activeScripts;
  /**
   * Every script read by loadScripts. Each one is a table whose row 0 is the header and whose
   * later rows are commands headed by an opcode.
   */
  public int[][][] scripts;
  /**
   * Pixel size of a map cell, fixed at 8 by load(). toPixels and fromScreen pass values through
   * unchanged at that size.
   */
  public static int tileSize;
  /**
   * Tile images. Set-0 tile ids use levelTiles, and ids of 200 and above use sharedTiles, which
   * stays loaded across maps until unload.
   */
  public static Sprite levelTiles;
  public static Sprite sharedTiles;
  /**
   * Four orientations of one arrow image. drawBox uses index 0 below the box, 1 above it, 2 on its
   * left and 3 on its right.
   */
  public static FrameImage[] arrows;
  /**
   * Header of the script that an opcode-1 camera move is blocking. updateCamera releases it by
   * setting its wait slot to -1 once the camera reaches the target.
   */
  public int[] pendingScript;
  public static boolean showCounter;
  /**
   * collectedCount rises when opcode 2 touches an actor of type 3 or -1, and targetCount when
   * opcode 4 spawns one. checkEnd counts the level as won when both are equal and not zero.
   */
  public int collectedCount = 0;
  public int targetCount = 0;
  /**
   * Feed the results grade, where each point of bonusMax - bonusScore counts against the score.
   * bonusScore is also added to the saved total.
   */
  public int bonusScore = 0;
  public int bonusMax = 0;
  public static boolean playerDown = false;
  /**
   * When true, the sid's held direction keys may replace its 256 climbing speed with 512 in
   * handleMovement.
   */
  public static boolean slowOverride = false;
  public static boolean observing = false;
  /**
   * Set by tryPush once the elephant starts a block moving. While it is true, handleMovement
   * ignores the direction keys.
   */
  public static boolean pushing = false;
  /**
   * Frames spent in the swamp: -1 when off, started at 0 on entry and incremented by update each
   * frame after that.
   */
  public static int swampTimer = -1;
  public static int swampCounter = 0;
  public static boolean inSwamp = false;
  /**
   * Overlay actors drawn over the player in the swamp: swampFront for vertical movement, and the
   * left and right pair otherwise. They exist only when levelType is 0.
   */
  public static Actor swampFront;
  public static Actor swampLeft;
  public static Actor swampRight;
  /**
   * Cleared at the start of runScripts and set when a script pumped the dialog. If no script did,
   * runScripts pages the bubble itself.
   */
  public boolean dialogActive;
  public Actor speechBubble;
  public Actor speaker;
  /**
   * Frame on which an auto-advancing bubble started, or -1. advanceDialog pages such a bubble
   * without a key press once 18 frames have passed.
   */
  public int dialogStartFrame = -1;
  /**
   * While true, handleInput clears keys and skips normal control, and handleMovement does nothing.
   * Camera commands on playable characters, loadMap and the end sequence set or clear it.
   */
  public static boolean inputLocked;
  public String statusText;
  /**
   * Frame at which the win or loss sequence started, or -1 while the level runs. checkEnd acts
   * once 20 more frames have passed, and paint shows the win or lose banner while it is set.
   */
  public static int endTimer = -1;
  public static boolean levelWon;
  /**
   * Level time in frames. 0 means no limit: neither the countdown nor the timeout runs then.
   */
  public static int timeLimit;
  /**
   * Frame treated as the start of the countdown, so the time left is timeLimit - (frameCounter -
   * timerStart). It is moved forward after cutscenes so the frozen time carries on.
   */
  public static int timerStart;
  public static int timeLeft;
  /**
   * True during script cutscenes and observe mode. It freezes the countdown in paint and stops
   * update from calling checkEnd.
   */
  public boolean cutscene;
  public static boolean paused;
  public static final String[] tileSetNames = { "level1" };
  /**
   * spawnActor and loadMap index this array with the actor type, so an actor's type equals the
   * index of its sprite name.
   */
  public static final String[] spriteNames = { "player_elephant", "player_tiger", "player_sid", "help_pig", "stone_move", "tree2", "swamp", "observe", "twins" };
  /**
   * Wall-clock time of the last dialog page turn, used with GameCanvas.textDelay.
   */
  public long lastPageTime = 0L;
  /**
   * Set when a win finishes its 20-frame delay. update then returns at once and paint draws the
   * results screen, until paintResults clears it after a key press.
   */
  private static boolean levelFinished = false;
  /**
   * Losses on the current level. Each one costs 5 points in the grade, and the count is reset
   * after the results screen.
   */
  public static int retries = 0;
  
  public GameLevel()
  {
    // Actor code reaches the level through this static, and unload() sets it back to null.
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
      // Kept at 8 so that the pixel sizes in this class, which use 8 directly, match the tile
      // grid.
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
      actorRegistry = new Hashtable();
      zones = new Hashtable();
      activeScripts = new Vector();
      GameMidlet.screenPosition = 7;
      break;
    case 7: 
      // For example, levelIndex 3 gives "level3.script".
      loadScripts(new StringBuffer().append("level").append(levelIndex).append(".script").toString());
      
      // Stepping the scripts right away lets the active ones run their leading commands during
      // loading, before the first update.
      runScripts();
      
      System.gc();
      
      GameMidlet.screenPosition = 8;
      break;
    case 8: 
      timerStart = GameMidlet.frameCounter;
      timeLimit = 0;
      // The limit is applied only when the table has exactly nine entries and the level has one of
      // them; otherwise it stays 0, meaning no limit.
      if ((9 == ResourceArrays.timeLimits.length) && 
        (levelIndex < 9))
        timeLimit = 600 * ResourceArrays.timeLimits[levelIndex];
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
  
  public final void unload()
  {
    // Assumes loading got past stage 7, since scripts and arrows are dereferenced below.
    ResourceArrays.unload("arrays.bin");
    
    actors.removeAllElements();
    actorsToAdd.removeAllElements();
    actorsToRemove.removeAllElements();
    visibleActors.removeAllElements();
    groundActors.removeAllElements();
    nearbyActors.removeAllElements();
    
    tiles = null;
    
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
    
    actorRegistry = null;
    
    Actor.world = null;
    
    // zones, activeScripts and the actor Vectors are only emptied or kept, not recreated, because
    // a reload resumes at stage 8.
    GameMidlet.screenPosition = 8;
    
    slowOverride = false;
    observing = false;
    pushing = false;
    
    System.gc();
  }
  
  private void initLayout()
  {
    // The bottom 22 pixels are left for the counter strip that paintCounter draws.
    hudHeight = 22;
    viewHeight = GameCanvas.screenHeight - hudHeight;
  }
  
  private static void loadArrows()
  {
    // Frame id 65546 is passed through to FrameImage as given.
    FrameImage baseImage = new FrameImage(65546);
    arrows = new FrameImage[4];
    arrows[0] = baseImage;
    // TRANS_MIRROR_ROT180 flips the base image vertically, giving the arrow drawn above a box,
    // while the two rotations give the left and right arrows.
    arrows[1] = new FrameImage(baseImage, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180);
    arrows[2] = new FrameImage(baseImage, javax.microedition.lcdui.game.Sprite.TRANS_ROT90);
    arrows[3] = new FrameImage(baseImage, javax.microedition.lcdui.game.Sprite.TRANS_ROT270);
  }
  
  private static void loadTileSets(String name)
  {
    // The level tile set is reloaded only when the requested name differs from the loaded one, so
    // reloading the same map reuses it.
    if ((levelTiles == null) || (!levelTiles.name.equals(name)))
    {
      if (levelTiles != null)
      {
        levelTiles = null;
      }
      
      levelTiles = new Sprite(name);
    }
    // Loaded once and kept until unload() clears it.
    if (sharedTiles == null)
      sharedTiles = new Sprite("Shared");
  }
  
  private void loadScripts(String name)
  {
    try
    {
      // Layout: a byte script count, then per script a short id, a boolean active flag, an int
      // owner actor id (-1 for none), a boolean repeat flag, a byte extra, a byte follow-up count
      // with that many shorts, and a byte command count followed by the commands.
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(ResourceCache.loadResource(name)));
      
      // A signed byte, so 127 scripts at most can be read.
      byte count = input.readByte();
      
      scripts = new int[count][][];
      
      for (int j = 0; j < count; j++)
      {
        short id = input.readShort();
        
        boolean active = input.readBoolean();
        int owner = input.readInt();
        boolean repeat = input.readBoolean();
        
        byte extra = input.readByte();
        
        // header: id, active, owner, repeat, step, wait, executed, extra, follow-up script ids
        Vector header = new Vector();
        header.addElement(new Integer(id));
        header.addElement(new Integer(active ? 1 : 0));
        header.addElement(new Integer(owner));
        header.addElement(new Integer(repeat ? 1 : 0));
        // Step starts at 0, the wait slot at -1, meaning not blocked (0 blocks until released, and
        // a positive value counts frames down), and the executed flag at 0.
        header.addElement(new Integer(0));
        header.addElement(new Integer(-1));
        header.addElement(new Integer(0));
        header.addElement(new Integer(extra));
        
        byte followUpCount = input.readByte();
        for (int k = 0; k < followUpCount; k++) {
          header.addElement(new Integer(input.readShort()));
        }
        byte commandCount = input.readByte();
        // Row 0 is the header and rows 1..commandCount are the commands. The header's step field
        // (index 4) is therefore an offset where step s means the current command is row s+1.
        int[][] script = new int[commandCount + 1][];
        script[0] = GameMidlet.toIntArray(header);
        for (int c = 0; c < commandCount; c++)
          script[(c + 1)] = readScriptCommand(input);
        scripts[j] = script;
        // Only scripts flagged active at load start running. The others wait until a follow-up
        // list names them or until they become an actor's scripts[0].
        if (active) {
          activeScripts.addElement(script);
        }
      }
      input.close();
    } catch (Exception e) {
    }
  }
  
  /**
   * Reads one script command: a byte opcode, then exactly ResourceArrays.paramCounts[opcode] ints.
   * Slot 0 holds the opcode and slots 1..n hold the ints, so a command's length is
   * paramCounts[op] + 1.
   */
  private static int[] readScriptCommand(DataInputStream input) throws Exception {
    byte opcode = input.readByte();
    // For example, an opcode with three parameters reads 12 more bytes and becomes a four-slot
    // array.
    int[] command = new int[ResourceArrays.paramCounts[opcode] + 1];
    
    command[0] = opcode;
    
    for (int i = 1; i < command.length; i++)
      command[i] = input.readInt();
    return command;
  }
  
  public final void update()
  {
    // Key 64 opens the in-game menu and sets state 110, which paint treats as paused for the
    // countdown. It is ignored once the level is finished.
    if ((GameMidlet.isKeyTriggered(64)) && (!levelFinished))
    {
      paused = true;
      GameMidlet.applyPause();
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
    
    // Only actors sorted onto the screen by the previous sortActors call are updated, so
    // off-screen actors stand still.
    for (int i = 0; i < groundActors.size(); i++) {
      ((Actor)groundActors.elementAt(i)).update();
    }
    
    for (int i = 0; i < visibleActors.size(); i++) {
      ((Actor)visibleActors.elementAt(i)).update();
    }
    // The order matters: scripts see this frame's actor moves, the nearby list and camera follow
    // them, and sorting last prepares the lists for paint and the next update.
    runScripts();
    collectNearby();
    // Cleared on every frame and not set elsewhere in this class.
    statusText = null;
    if (speechBubble != null) {
      speechBubble.update();
    }
    updateCamera(false);
    
    sortActors();
    
    // Key 8192 ends observe mode only while the camera is still on the observer.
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
      
      // Restarts the countdown from the frozen value. With timeLimit 1800, timeLeft 1200 and
      // frameCounter 5000, timerStart becomes 4400, and 1800 - (5000 - 4400) gives 1200 again.
      timerStart = (GameMidlet.frameCounter + timeLeft - timeLimit);
    }
    
    // Win and timeout checks wait until a cutscene or observe mode ends.
    if (!cutscene) {
      checkEnd();
    }
  }
  
  /**
   * For each active script, a blocked one (wait slot not -1) only gets tickScript this frame.
   * Otherwise the inner loop runs commands back to back, advancing the step after each executed
   * one, until a command blocks the script or the commands run out. A worked case: a 1000 delay
   * then a dialog blocks for 20 frames, then opens the bubble and blocks again, and the frame
   * after the dialog closes the script reaches its end handling.
   */
  private void runScripts()
  {
    dialogActive = false;
    Enumeration e = activeScripts.elements();
    while (e.hasMoreElements()) {
      int[][] script = (int[][])e.nextElement();
      
      int[] header = script[0];
      
      // The command before the current one, or null at step 0. At the end of a script it is the
      // last command, which the camera reset below tests.
      int[] previous = header[4] > 0 ? script[header[4]] : null;
      
      int[] current = script[(header[4] + 1)];
      
      int[] next = header[4] + 2 < script.length ? script[(header[4] + 2)] : null;
      
      if (header[5] != -1) {
        tickScript(script, current);
        continue;
      }
      
      while (header[5] == -1)
      {
        // Executed flag set: move every row pointer one step on before looking at the new current
        // command.
        if (header[6] == 1)
        {
          previous = current;
          
          current = next;
          
          header[4] += 1;
          
          next = header[4] + 2 < script.length ? script[(header[4] + 2)] : null;
          
          header[6] = 0;
        }
        
        if (current != null)
        {
          // Running the command and marking it executed in the same pass means the next loop turn,
          // if the command did not block, advances past it.
          if (header[6] == 0) {
            executeCommand(script, current);
            
            header[6] = 1;
          }
          continue;
        }
        
        // An actor-driven script that was still running is dropped from the active list and the
        // camera returns to the player.
        if (this.activeScriptActor != null)
        {
          endActorScript();
        }
        
        // A script that ended on a dialog hands the camera back to the player.
        if (previous[0] == 6) {
          this.cameraTarget = player;
        }
        
        // A script is removed only if it neither repeats nor has an owner. Owned scripts are
        // driven through their actor's scripts[0].
        if ((activeScripts.contains(script)) && (header[3] != 1) && (header[2] == -1))
        {
          activeScripts.removeElement(script);
        }
        
        if (header[3] == 1)
        {
          // Repeating scripts go back to step 0 with no wait and stay in activeScripts.
          header[4] = 0;
          header[5] = -1;
        }
        else
        {
          if (header[2] != -1)
          {
            ((Actor)actorRegistry.get(new Integer(header[2]))).scripts[0] = null;
          }
          
          // The header has 8 fixed slots, so followUps > 0 means at least one follow-up id after
          // index 7. The loop itself starts at slot 8.
          int followUps = header.length - 7;
          
          if (followUps > 0) {
            for (int i = 8; i < header.length; i++)
            {
              // Follow-ups with an owner are installed in that owner's scripts[0] rather than
              // activated directly. The rest are appended to activeScripts, and the enumeration
              // can reach them in this same pass.
              int[][] followUp = findScriptById(header[i]);
              
              if (followUp[0][2] != -1)
              {
                Actor owner = (Actor)actorRegistry.get(new Integer(followUp[0][2]));
                
                owner.scripts[0] = followUp;
              }
              else {
                activeScripts.addElement(followUp);
              }
            }
          }
        }
        // Any script reaching its end clears cutscene mode and restarts the countdown from the
        // frozen time.
        cutscene = false;
        
        timerStart = (GameMidlet.frameCounter + timeLeft - timeLimit);
        break;
      }
    }
    
    // A bubble opened by a failed condition has no script to page it, so the player pages it here,
    // and closing it returns the camera to the player.
    if ((speechBubble != null) && (!dialogActive)) {
      advanceDialog(null);
    }
  }
  
  /**
   * Handles one frame of a blocked script. A positive wait counts down and becomes -1 after
   * reaching 0, so a wait of 20 lets the script go on in the 21st call. A wait of 0 blocks:
   * dialogs are paged and conditions re-tested here, and other blocked commands wait for something
   * else, such as updateCamera, to set the wait to -1.
   */
  private void tickScript(int[][] script, int[] command)
  {
    int[] header = script[0];
    
    if (header[5] > 0) {
      header[5] -= 1;
      if (header[5] == 0) {
        header[5] = -1;
      }
      return;
    }
    switch (command[0]) {
    case 6: 
      advanceDialog(script);
      dialogActive = true;
      return;
    case 7: 
      checkConditions(script);
      break;
    default: 
      break;
    }
  }
  
  /**
   * Tests the run of consecutive opcode-7 rows starting at the current step. If every row passes,
   * the step moves to the last row of the run and the wait clears, so runScripts continues after
   * the run. Otherwise the wait stays 0 and the whole run is tested again next frame.
   */
  private void checkConditions(int[][] script)
  {
    boolean passed = true;
    int[] header = script[0];
    
    int lastPassed = -1;
    
    int[] row;
    // The row of a step is step+1, matching the header step offset.
    for (int step = header[4]; (step < script.length - 1) && ((row = script[(step + 1)])[0] == 7); step++) {
      // Condition type 3 passes once the named actor's animation has wrapped or finished. A miss
      // fails the run but does not stop the scan, unlike the other types.
      if (row[1] == 3)
      {
        Actor actor = (Actor)actorRegistry.get(new Integer(row[2]));
        
        if ((!actor.sprite.frameWrapped) && (!actor.sprite.finished)) {
          passed = false;
        }
        else {
          lastPassed = step;
        }
      }
      else
      {
        // Text id of the message shown when this condition fails, or -1 for none.
        int textId = row[6];
        
        if (!checkCondition(row)) {
          if ((header[2] != -1) && (this.activeScriptActor != null)) {
            endActorScript();
          }
          
          if ((speechBubble == null) && (textId != -1)) {
            if (header[2] != -1)
            {
              Actor owner = (Actor)actorRegistry.get(new Integer(header[2]));
              
              // For an owned script, the first failure only arms toggles[1], so the message shows
              // from the next failing check, unless row[7] is 1, which shows it at once.
              if (((owner.toggles[1]) || (row[7] == 1)) && (textId != -1)) {
                showDialog(textId, header[2], 0, false);
              }
              if (!owner.toggles[1])
              {
                owner.toggles[1] = true;
              }
            }
            else
            {
              // Unowned scripts show the message as said by the current character.
              showDialog(textId, resolveActorId("player".hashCode()), 0, false);
            }
          }
          passed = false;
          break;
        }
        
        // Passing a condition that is not a zone test (types 1 and 2) disarms the owner's
        // repeat-message toggle.
        if ((row[1] != 1) && (row[1] != 2)) {
          Actor owner = (Actor)actorRegistry.get(new Integer(header[2]));
          if (owner != null) {
            owner.toggles[1] = false;
          }
        } else if ((row[1] == 1) && (row[4] == 1)) {
          GameMidlet.clearKeys();
          player.setPosX(player.values[2]);
          player.setPosY(player.values[3]);
          player.stop();
          
          inputLocked = true;
          cutscene = true;
        }
        lastPassed = step;
      }
    }
    if (passed) {
      header[4] = lastPassed;
      header[5] = -1;
      return;
    }
    header[5] = 0;
  }
  
  /**
   * Type 0 always passes. Type 1 passes while the actor named in row[3], or the player when it is
   * -1, overlaps zone row[2]. Type 2 passes only while actionTrigger is that zone's own array.
   * Unknown zone ids fail, and any other type passes.
   */
  private boolean checkCondition(int[] row)
  {
    if (row[1] == 0)
    {
      // type 0 is always satisfied
    }
    else
    {
      if (row[1] == 1)
      {
        int[] zone = (int[])zones.get(new Integer(row[2]));
        
        if (zone == null) {
          return false;
        }
        Actor actor = null;
        if (row[3] != -1)
          actor = (Actor)actorRegistry.get(new Integer(row[3]));
        return actorInZone(actor, zone[0], zone[1], zone[2], zone[3]);
      }
      
      if (row[1] == 2)
      {
        int[] zone = (int[])zones.get(new Integer(row[2]));
        
        if (zone == null) {
          return false;
        }
        if (actionTrigger == zone)
          return true;
        return false;
      }
    }
    return true;
  }
  
  /**
   * Zones are inclusive tile ranges turned into 8.8 fixed-point pixels. Columns 2 to 4 give x = 16
   * << 8 and width (40 << 8) - x, which is 24 pixels or three tiles. With no player, as in observe
   * mode, the test fails.
   */
  private static boolean playerInZone(int firstRow, int firstCol, int lastRow, int lastCol)
  {
    if (player == null) {
      return false;
    }
    int x = firstCol * 8 << 8;
    int y = firstRow * 8 << 8;
    return GameMidlet.rectsOverlap(player.drawX(), player.drawY(), player.width, player.height, x, y, ((lastCol + 1) * 8 << 8) - x, ((lastRow + 1) * 8 << 8) - y);
  }
  
  private boolean actorInZone(Actor actor, int firstRow, int firstCol, int lastRow, int lastCol)
  {
    if (actor == null) {
      return playerInZone(firstRow, firstCol, lastRow, lastCol);
    }
    int x = firstCol * 8 << 8;
    int y = firstRow * 8 << 8;
    return GameMidlet.rectsOverlap(actor.drawX(), actor.drawY(), actor.width, actor.height, x, y, ((lastCol + 1) * 8 << 8) - x, ((lastRow + 1) * 8 << 8) - y);
  }
  
  /**
   * Advances on the confirm key (16), or once 18 frames have passed since an auto-started bubble.
   * GameCanvas.textDelay also rate-limits each page by wall-clock time.
   */
  private void advanceDialog(int[][] script)
  {
    // When lastPageTime is still 0 it is set to the current time, so that call returns without
    // paging unless textDelay is 0 or less.
    if ((GameMidlet.consumeKeyPressed(16)) || ((dialogStartFrame != -1) && (GameMidlet.frameCounter > dialogStartFrame + 18))) {
      if (lastPageTime == 0L) lastPageTime = System.currentTimeMillis();
      long now = System.currentTimeMillis();
      if (now - lastPageTime < GameCanvas.textDelay) {
        return;
      }
      lastPageTime = now;
      // flags[6] is the first line shown and flags[7] the lines per page. With 7 lines at 3 per
      // page the start goes 0, 3, 6, and the next press closes, since 6 + 3 is not below 7.
      if (speechBubble.flags[6] + speechBubble.flags[7] < speechBubble.textLines[0].length) {
        speechBubble.flags[6] += speechBubble.flags[7];
      } else {
        closeDialog();
        // Closing a script-driven bubble releases the script's block. A bubble with no script
        // instead returns the camera to the player.
        if (script != null) script[0][5] = -1; else {
          cameraTarget = player;
        }
      }
      dialogStartFrame = -1;
    }
  }
  
  /**
   * Linear search by the id in header slot 0. It returns null when no loaded script has that id.
   */
  private int[][] findScriptById(int id)
  {
    for (int i = 0; i < scripts.length; i++) {
      if ((scripts[i] != null) && (scripts[i][0][0] == id)) {
        return scripts[i];
      }
    }
    return null;
  }
  
  /**
   * Scripts name the controlled character through the hash of "player". It is swapped for the
   * registry key of the elephant, tiger or sid according to player.type, and other ids pass
   * through unchanged.
   */
  private static int resolveActorId(int id)
  {
    if ("player".hashCode() == id) {
      if (player.type == 0) id = "player_elephant".hashCode(); else if (player.type == 1) id = "player_tiger".hashCode(); else if (player.type == 2)
        id = "player_sid".hashCode();
    }
    return id;
  }
  
  /**
   * Runs one command; command[0] is the opcode and the rest are its parameters. Opcodes 6 and 7
   * always leave the script blocked, opcode 3 blocks for a delay, and opcodes 1 and 2 block only
   * when a flag asks for it. Opcodes not handled in the switch do nothing.
   */
  private void executeCommand(int[][] script, int[] command)
  {
    int[] header = script[0];
    Actor actor;
    switch (command[0])
    {
    case 0: 
      loadMap(command[1]);
      ResourceCache.reset();
      return;
    case 1: 
      // A column of -1 means command[3] is an actor id. The resolved id is written back into the
      // command, so the alias is resolved only on the command's first run.
      if (command[2] == -1) {
        command[3] = resolveActorId(command[3]);
        actor = (Actor)actorRegistry.get(new Integer(command[3]));
      } else {
        actor = findActorAt(command[2], command[3]);
      }
      
      if (actor != null) {
        this.cameraTarget = actor;
        if ((actor.type == 0) || (actor.type == 1) || (actor.type == 2)) {
          inputLocked = false;
        }
      } else {
        // With no actor at that tile the camera follows a bare actor made at the tile, which is
        // not added to the actor lists.
        this.cameraTarget = Actor.createAtTile(command[2], command[3]);
      }
      
      if (command[1] == 1) {
        updateCamera(true);
      }
      
      // Blocks the script until updateCamera finds the camera at the target and releases it.
      if (command[4] == 1) {
        this.pendingScript = header;
        this.pendingScript[5] = 0;
      }
      if (command[5] == 1) {
        this.cameraMaxStep = 1;
        return;
      }
      if (command[5] == 2) {
        this.cameraMaxStep = 3;
        return;
      }
      if (command[5] == 3) {
        this.cameraMaxStep = 5;
        return;
      }
      break;
    case 2: 
      command[2] = resolveActorId(command[2]);
      actor = (Actor)actorRegistry.get(new Integer(command[2]));
      
      if (command[1] == 1) {
        // Parameters: command[1] set means move to tile (command[4], command[5]), command[7] set
        // hides the actor, and command[6] set blocks the script.
        actor.setTile(command[4], command[5]);
      }
      
      if (command[7] == 1) {
        actor.sprite.visible = false;
      } else {
        actor.sprite.visible = true;
      }
      
      header[5] = (command[6] == 1 ? 0 : -1);
      if ((actor.type != 3) && (actor.type != -1) && (actor.type != -1)) {
        break;
      }
      // Touching an actor of type 3 or -1 counts as one collected item and shows the counter.
      collectedCount += 1;
      showCounter = true;
      return;
    case 3: 
      // The delay is given in ms-like units at 50 per frame, for example 1000 gives a 20-frame
      // wait. Under 50 there is no wait.
      header[5] = (command[1] < 50 ? -1 : command[1] / 50);
      return;
    case 4: 
      // command[5] gives the level the spawn belongs to, with -1 meaning the current level. Other
      // parameters: 1 id, 2 type, 3 animation sequence, 4 visible flag, 6 row, 7 column.
      int spawnLevel = command[5] == -1 ? levelIndex : command[5];
      
      if ((command[2] == 3) || (command[2] == -1) || (command[2] == -1))
        targetCount += 1;
      actor = spawnActor(command[2], command[3], command[6], command[7]);
      
      actor.sprite.visible = (command[4] == 1);
      
      // The actor is registered even when it belongs to another level. Only a spawn for the
      // current level joins the actor list.
      actorRegistry.put(new Integer(command[1]), actor);
      
      if (levelIndex == spawnLevel)
      {
        addActor(actor, true);
        return;
      }
      break;
    case 5: 
      actor = (Actor)actorRegistry.get(new Integer(command[1]));
      actorRegistry.remove(new Integer(command[1]));
      
      // Ids that are not registered make actor null here.
      removeActor(actor, true);
      return;
    case 6: 
      command[2] = resolveActorId(command[2]);
      
      // Parameters: text id, speaker id and extra lift in pixels. The script stays blocked until
      // the dialog closes.
      showDialog(command[1], command[2], command[3], false);
      header[5] = 0;
      return;
    case 7: 
      // The condition rows are first tested by tickScript on the next frame.
      header[5] = 0;
      return;
    case 11: 
      // command[1] of 0 defines zone command[2] over rows 3 to 5 and columns 4 to 6 as given. Any
      // other value removes the zone together with every script that tests it.
      if (command[1] == 0) {
        int[] zone = new int[] { command[3], command[4], command[5], command[6] };
        zones.put(new Integer(command[2]), zone);
        return;
      }
      zones.remove(new Integer(command[2]));
      
      removeScriptsFor(command[2], true);
      break;
    case 18: 
      actor = (Actor)actorRegistry.get(new Integer(command[1]));
      // Plays the given animation sequence on the actor, moves the camera to it and locks input.
      actor.sprite.setSequence(command[2], command[3]);
      
      if ((actor.type == 8) && (command[2] == 1)) {
        // Sound id 65559 is passed through as given.
        GameCanvas.playSound(65559);
      }
      this.cameraTarget = actor;
      inputLocked = true;
      return;
    default: 
      break;
    }
  }
  
  /**
   * When zoneConditions is true it matches opcode-7 zone conditions (types 1 and 2) on zone
   * id. Otherwise it matches opcode-13 rows. Removing from the Vector during its enumeration
   * can skip the next element.
   */
  private void removeScriptsFor(int id, boolean zoneConditions) {
    Enumeration e = activeScripts.elements();
    while (e.hasMoreElements()) {
      int[][] script = (int[][])e.nextElement();
      
      for (int i = 1; i < script.length; i++) {
        int[] row = script[i];
        
        boolean matches;
        if (zoneConditions)
        {
          matches = (row[0] == 7) && ((row[1] == 1) || (row[1] == 2)) && (row[2] == id);
        }
        else
        {
          matches = (row[0] == 13) && (row[2] == id);
        }
        
        if (matches) {
          activeScripts.removeElement(script);
        }
      }
    }
    // A registered actor's current script is also cleared from the actor and the active list when
    // it tests the id.
    Enumeration registered = actorRegistry.elements();
    while (registered.hasMoreElements()) {
      Actor actor = (Actor)registered.nextElement();
      
      int[][] script = actor.scripts == null ? null : actor.scripts[0];
      
      if (script == null) {
        continue;
      }
      for (int i = 1; i < script.length; i++) {
        int[] row = script[i];
        
        boolean matches;
        if (zoneConditions)
        {
          matches = (row[0] == 7) && ((row[1] == 1) || (row[1] == 2)) && (row[2] == id);
        }
        else
        {
          matches = (row[0] == 13) && (row[2] == id);
        }
        
        if (matches) {
          activeScripts.removeElement(actor.scripts[0]);
          actor.scripts[0] = null;
        }
      }
    }
  }
  
  /**
   * Drops the current script of the actor that was running one and returns the camera to the
   * player.
   */
  private void endActorScript()
  {
    if (this.activeScriptActor != null)
      activeScripts.removeElement(this.activeScriptActor.scripts[0]);
    this.activeScriptActor = null;
    this.cameraTarget = player;
  }
  
  /**
   * autoAdvance true marks an auto-advancing bubble: it keeps input and starts the 18-frame
   * timer. False clears keys and stops the player, so it waits for confirm. Text ids 58..71 sit at
   * the speaker's own y. Others sit 40 px above (10240 = 40 << 8), lifted by lift more
   * pixels, and never above y 20 px (5120).
   */
  private void showDialog(int textId, int speakerId, int lift, boolean autoAdvance)
  {
    if (!autoAdvance) {
      GameMidlet.clearKeys();
      player.stop();
    } else {
      dialogStartFrame = GameMidlet.frameCounter;
    }
    speaker = ((Actor)actorRegistry.get(new Integer(speakerId)));
    // Speakers get their flag arrays created lazily, since closeDialog frees them for non-playable
    // speakers.
    if (speaker.flags == null) speaker.initFlags();
    int x = speaker.posX;
    int y;
    if ((textId >= 58) && (textId <= 71)) {
      // A lift of 2 raises the bubble by 512, which is 2 pixels in 8.8 fixed point.
      y = speaker.posY - 0 - (lift << 8);
    } else {
      // For example, a speaker at y 100 pixels (25600) with lift 2 gets 25600 - 10240 - 512 =
      // 14848, a bubble at 58 pixels.
      y = speaker.posY - 10240 - (lift << 8);
    }
    if (y < 5120) {
      y = 5120;
    }
    // The bubble points at a spot 10 pixels (2560) above the speaker's position, and the text is
    // set as in createBubble's mode 1.
    speechBubble = createBubble(GameMidlet.getString(textId), x, y, speaker.posX, speaker.posY - 2560, 1, false, false);
    
    this.cameraTarget = speaker;
  }
  
  private void closeDialog()
  {
    // Sound id 65557 plays when a type 3 or -1 speaker finishes.
    if ((speaker.type == 3) || (speaker.type == -1) || (speaker.type == -1))
      GameCanvas.playSound(65557);
    speechBubble.flags = null;
    speechBubble.values = null;
    speechBubble.textLines[0] = null;
    speechBubble.textLines = null;
    // Speakers of type 3 and above lose their flag and text arrays too. The playable types 0 to 2
    // keep theirs, since flags[1] holds their facing.
    if (speaker.type >= 3) {
      speaker.flags = null;
      speaker.values = null;
      speaker.textLines[0] = null;
      speaker.textLines = null;
    }
    speechBubble = null;
    speaker = null;
    System.gc();
  }
  
  /**
   * Runs direct control when no bubble, no camera-blocked script and player.frames[0] are present.
   * It handles character deaths, tiger leap speed, climbing and leap tiles, pushing, held-key
   * movement, swamp entry and exit, and entering observe mode. Facing is player.flags[1]: 0 up, 2
   * right, 4 down, 6 left.
   */
  public final void handleInput()
  {
    // Any playable character with health 0 or less ends the attempt.
    if (((this.elephant != null) && (this.elephant.health <= 0)) || ((this.tiger != null) && (this.tiger.health <= 0)) || ((this.sid != null) && (this.sid.health <= 0)))
    {
      killPlayer();
    }
    
    if ((speechBubble == null) && (player.frames[0] == null) && (this.pendingScript == null))
    {
      // Discards a pending confirm press, so a press made without a bubble cannot page the next
      // dialog.
      GameMidlet.consumeKeyPressed(16);
      
      if (inputLocked) {
        GameMidlet.clearKeys();
        return;
      }
      
      // The tiger's 768 leap speed is halved to 384 when the leap sequence (8 to 11) has finished,
      // or when it moves at 768 outside sequences 8 to 11 and 16 to 19.
      if ((player.type == 1) && (((player.sprite.sequence >= 8) && (player.sprite.sequence <= 11) && (player.sprite.finished)) || (((player.sprite.sequence < 8) || (player.sprite.sequence > 11)) && ((Math.abs(player.speedX) == 768) || (Math.abs(player.speedY) == 768)) && ((player.sprite.sequence < 16) || (player.sprite.sequence > 19)))))
      {
        player.speedX /= 2;
        player.speedY /= 2;
        player.refresh();
      }
      
      adjacentActors = collectAdjacent(player);
      
      this.action = null;
      this.actionTrigger = null;
      
      this.action = player.nextTile(true);
      int[] standingTile;
      
      // On a climbing tile of the current levelType (400 to 406 for 0, 407 to 412 for -1, 413 to
      // 421 for -2), the sid acts on the tile it stands on instead of the one ahead.
      if (((standingTile = player.currentTile(true)) != null) && (player.type == 2) && ((((standingTile[2] == 401) || (standingTile[2] == 406) || (standingTile[2] == 403) || (standingTile[2] == 404) || (standingTile[2] == 402) || (standingTile[2] == 405) || (standingTile[2] == 400)) && (levelType == 0)) || (((standingTile[2] == 408) || (standingTile[2] == 412) || (standingTile[2] == 410) || (standingTile[2] == 409) || (standingTile[2] == 411) || (standingTile[2] == 407)) && (levelType == -1)) || (((standingTile[2] == 414) || (standingTile[2] == 415) || (standingTile[2] == 420) || (standingTile[2] == 421) || (standingTile[2] == 417) || (standingTile[2] == 418) || (standingTile[2] == 416) || (standingTile[2] == 419) || (standingTile[2] == 413)) && (levelType == -2))))
      {
        this.action = standingTile;
      }
      
      if (this.action == null) {
        // A sid still in a climb sequence with no tile to act on is driven by the held keys: left
        // or right gives speedX 512, up or down gives speedY 512, and no key stops it.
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
        // Unless the tiger faces one of this levelType's leap tiles, only the sid's climbing tiles
        // are handled. A leap tile starts the leap in the else branch.
        if (((((this.action[2] != 43) && (this.action[2] != 42) && (this.action[2] != 45) && (this.action[2] != 37) && (this.action[2] != 40) && (this.action[2] != 72)) || (player.type != 1) || (levelType != 0))) && (((this.action[2] != 23) && (this.action[2] != 13) && (this.action[2] != 101) && (this.action[2] != 105) && (this.action[2] != 58) && (this.action[2] != 21) && (this.action[2] != 12) && (this.action[2] != 57) && (this.action[2] != 102) && (this.action[2] != 104) && (this.action[2] != 57) && (this.action[2] != 24) && (this.action[2] != 107) && (this.action[2] != 109) && (this.action[2] != 110) && (this.action[2] != 26) && (this.action[2] != 19)) || (player.type != 1) || (levelType != -1)) && (((this.action[2] != 98) && (this.action[2] != 45) && (this.action[2] != 90) && (this.action[2] != 10) && (this.action[2] != 27) && (this.action[2] != 28) && (this.action[2] != 29) && (this.action[2] != 8) && (this.action[2] != 104)) || (player.type != 1) || (levelType != -2)))
        {
          if (((((this.action[2] == 403) || (this.action[2] == 404) || (this.action[2] == 401) || (this.action[2] == 406) || (this.action[2] == 402) || (this.action[2] == 400) || (this.action[2] == 405)) && (player.type == 2) && (standingTile != null) && (levelType == 0)) || (((this.action[2] == 410) || (this.action[2] == 408) || (this.action[2] == 412) || (this.action[2] == 409) || (this.action[2] == 407) || (this.action[2] == 411)) && (player.type == 2) && (standingTile != null) && (levelType == -1)) || (((this.action[2] == 417) || (this.action[2] == 418) || (this.action[2] == 414) || (this.action[2] == 415) || (this.action[2] == 420) || (this.action[2] == 421) || (this.action[2] == 416) || (this.action[2] == 413) || (this.action[2] == 419)) && (player.type == 2) && (standingTile != null) && (levelType == -2))) && ((player.sprite.sequence < 8) || (player.sprite.sequence > 11)))
          {
            // Climbing tiles fall into three groups per levelType: the first (400 and 401 for
            // level type 0) uses sequence 11, the last (405 and 406) uses sequence 9, and the
            // middle (402 to 404) uses sequence 8 with vertical movement.
            if ((((this.action[2] != 400) && (this.action[2] != 401)) || (levelType != 0)) && (((this.action[2] != 407) && (this.action[2] != 408)) || (levelType != -1)) && (((this.action[2] != 413) && (this.action[2] != 414) && (this.action[2] != 415)) || (levelType != -2)))
            {
              if ((((this.action[2] != 405) && (this.action[2] != 406)) || (levelType != 0)) && (((this.action[2] != 411) && (this.action[2] != 412)) || (levelType != -1)) && (((this.action[2] != 419) && (this.action[2] != 420) && (this.action[2] != 421)) || (levelType != -2)))
              {
                if ((((this.action[2] == 402) || (this.action[2] == 403) || (this.action[2] == 404)) && (levelType == 0)) || (((this.action[2] == 409) || (this.action[2] == 410)) && (levelType == -1)) || (((this.action[2] == 416) || (this.action[2] == 417) || (this.action[2] == 418)) && (levelType == -2)))
                {
                  player.sprite.setSequence(8, 0);
                  
                  if (player.flags[1] == 0) {
                    // Climbing speed is 256, which is half a walking step.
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
          // Picks sequence 8 + facing / 2, so facing up gives 8, right 9, down 10 and left 11.
          player.sprite.setSequence(8 + player.flags[1] / 2, 1);
          
          // The direction check uses every level type's leap tile ids together. For example,
          // facing right onto tile 43 gives speedX 768 and lowers values[5] by one, while up and
          // down adjust values[4].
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
      
      // Only actors ahead of the player and with category 1 are offered to tryPush.
      if (!adjacentActors.isEmpty()) {
        for (int k = 0; k < adjacentActors.size(); k++) {
          Actor adjacent = (Actor)adjacentActors.elementAt(k);
          tryPush(adjacent);
        }
      }
      handleMovement();
      
      // Tile kinds are read as the sequence duration of the tile's sequence. Kind 300 behind the
      // player enters the swamp, and kind 320 or 10 ahead leaves it.
      int frontTile = getFrontTileId(player);
      int backTile = getBackTileId(player);
      if ((backTile != -1) && 
        (getTileSet(backTile).getSequenceDuration(backTile % 200) == 300)) {
        // A tiger in a dash sequence (12 to 15) is never held by the swamp; the overlays are
        // hidden and parked at 0,0.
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
          // Moving up or down shows the front overlay. Sideways movement, or any sid movement,
          // shows the left and right pair.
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
      if ((frontTile != -1) && (((getTileSet(frontTile).getSequenceDuration(frontTile % 200) == 320) || (getTileSet(frontTile).getSequenceDuration(frontTile % 200) == 10)) && (inSwamp)))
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
      
      // Key 8192 enters observe mode only while the camera follows the player. The character is
      // stopped and parked in savedPlayer, and player stays null until update restores it.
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
   * Skipped during a 768 leap. A tiger holding the key of its facing dashes at 640 with sequence
   * 12 up, 13 right, 14 down or 15 left. Otherwise held keys set 512 per axis (1 up, 2 down, 4
   * left, 8 right), horizontal first and up before down. Neither axis changes while pushing.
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
        // The extra checks keep a tiger dash at 640 and the sid's climbing 256 from being replaced
        // by walking speed; slowOverride lifts the sid's restriction.
        if ((GameMidlet.isKeyDown(4)) && (!pushing) && ((player.speedX != -640) || (player.type != 1)) && ((player.speedX != -256) || (player.type != 2) || ((player.type == 2) && (slowOverride)))) {
          player.speedX = -512;
        } else if ((GameMidlet.isKeyDown(8)) && (!pushing) && ((player.speedX != 640) || (player.type != 1)) && ((player.speedX != 256) || (player.type != 2) || ((player.type == 2) && (slowOverride)))) {
          player.speedX = 512;
        } else if ((!GameMidlet.isKeyDown(4)) && 
          (!GameMidlet.isKeyDown(8))) {
          player.speedX = 0;
        }
        
        // On a tile of kind 30 the vertical keys are ignored.
        int tile = getTileAt(player.getTileY(), player.getTileX());
        
        if ((tile != -1) && 
          (getTileSet(tile).getSequenceDuration(tile % 200) == 30))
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
   * Returns the cell one tile ahead in the facing direction, or -1 off the map. For example, posX
   * 5120 (20 pixels) is column 2, and facing right checks column 3.
   */
  private static int getFrontTileId(Actor actor)
  {
    int row = (actor.posY >> 8) / 8;
    int col = (actor.posX >> 8) / 8;
    switch (actor.flags[1]) {
    case 0: 
      row--;
      break;
    case 4: 
      row++;
      break;
    case 6: 
      col--;
      break;
    case 2: 
      col++;
      break;
    default: 
      break;
    }
    
    return getTileAt(row, col);
  }
  
  /**
   * The mirror of getFrontTileId: the cell one tile behind the facing direction.
   */
  private static int getBackTileId(Actor actor)
  {
    int row = (actor.posY >> 8) / 8;
    int col = (actor.posX >> 8) / 8;
    switch (actor.flags[1]) {
    case 0: 
      row++;
      break;
    case 4: 
      row--;
      break;
    case 6: 
      col++;
      break;
    case 2: 
      col--;
      break;
    default: 
      break;
    }
    
    return getTileAt(row, col);
  }
  
  /**
   * Starts the end timer if it is not already running, and leaves the restart to checkEnd. Since
   * levelWon stays false, the attempt counts as a loss after 20 frames.
   */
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
  
  private void collectNearby()
  {
    if (player == null) {
      return;
    }
    
    // Positions are 8.8 fixed point, so 4096 is 16 pixels and the 8192 box is 32 pixels wide,
    // centred on the player's position.
    int left = player.posX - 4096;
    int top = player.posY - 4096;
    
    nearbyActors.removeAllElements();
    
    for (int n = 0; n < visibleActors.size(); n++) {
      Actor actor = (Actor)visibleActors.elementAt(n);
      
      if ((actor != player) && 
        (GameMidlet.rectsOverlap(left, top, 8192, 8192, actor.posX + actor.offsetX, actor.posY + actor.offsetY, actor.width, actor.height)))
      {
        nearbyActors.addElement(actor);
      }
    }
    
    for (int n = 0; n < groundActors.size(); n++) {
      Actor actor = (Actor)groundActors.elementAt(n);
      
      if ((actor != player) && 
        (GameMidlet.rectsOverlap(left, top, 8192, 8192, actor.posX + actor.offsetX, actor.posY + actor.offsetY, actor.width, actor.height)))
      {
        nearbyActors.addElement(actor);
      }
    }
  }
  
  /**
   * From the last collectNearby result, keeps category-1 actors on the facing side of from, by
   * comparing positions on the facing axis only.
   */
  private Vector collectAdjacent(Actor from)
  {
    Vector result = new Vector();
    
    for (int n = 0; n < nearbyActors.size(); n++) {
      Actor other = (Actor)nearbyActors.elementAt(n);
      
      if (other.category == 1)
        switch (from.flags[1]) {
        case 0: 
          if (other.posY < from.posY) {
            result.addElement(other);
          }
          break;
        case 2: 
          if (other.posX > from.posX) {
            result.addElement(other);
          }
          break;
        case 4: 
          if (other.posY > from.posY) {
            result.addElement(other);
          }
          break;
        case 6: 
          if (other.posX < from.posX) {
            result.addElement(other);
          }
          break;
        default: 
          break;
        }
    }
    return result;
  }
  
  /**
   * Rebuilds both draw lists from all actors each frame, keeping only those on screen.
   */
  private void sortActors()
  {
    visibleActors.removeAllElements();
    groundActors.removeAllElements();
    
    for (int n = 0; n < actors.size(); n++) {
      Actor actor = (Actor)actors.elementAt(n);
      
      if (actor.isOnScreen())
        if (GameMidlet.indexOfByte(ResourceArrays.groundTypes, actor.type) != -1)
          groundActors.addElement(actor);
        else if (visibleActors.size() != 0)
        {
          boolean inserted = false;
          for (int i = 0; i < visibleActors.size(); i++) {
            Actor other = (Actor)visibleActors.elementAt(i);
            // In the swamp, depth sorting stops: actors are appended in list order, except that
            // swampLeft is inserted just before the player.
            if (inSwamp) {
              if (((other != player) || ((actor != swampRight) && (actor != swampFront))) && (other == player) && (actor == swampLeft)) {
                visibleActors.insertElementAt(actor, i);
                
                inserted = true;
                break;
              }
            } else if (actor.posY < other.posY) {
              visibleActors.insertElementAt(actor, i);
              
              inserted = true;
              break;
            }
          }
          if (!inserted) {
            visibleActors.addElement(actor);
          }
        } else {
          visibleActors.addElement(actor);
        }
    }
  }
  
  private void updateCamera(boolean snap)
  {
    if (this.cameraTarget != null) {
      int targetX;
      int targetY;
      if (this.cameraTarget.sprite != null) {
        targetX = this.cameraTarget.sprite.offsetX - GameCanvas.screenWidth / 2;
        targetY = this.cameraTarget.sprite.offsetY - GameCanvas.screenHeight / 2;
      } else {
        // Without a sprite, as for a bare tile target, the fixed-point position is turned into
        // pixels.
        targetX = toPixels(this.cameraTarget.posX >> 8) - GameCanvas.screenWidth / 2;
        targetY = toPixels(this.cameraTarget.posY >> 8) - GameCanvas.screenHeight / 2;
      }
      // The camera scrolls until it reaches the target, held to the map's edges as the camera is.
      // After that, the first frame at rest releases any blocked camera script, and later frames
      // reset the scroll mode.
      targetX = Math.max(Math.min(targetX, mapPixelWidth - GameCanvas.screenWidth), 0);
      targetY = Math.max(Math.min(targetY, mapPixelHeight - viewHeight), 0);
      if ((camera[0] != targetX) || (camera[1] != targetY)) {
        GameMidlet.layoutRect(camera, GameCanvas.screenWidth, viewHeight, 0, 0, targetX, targetY, mapPixelWidth, mapPixelHeight, snap, fitsWidth, fitsHeight, this.cameraMaxStep);
      }
      else if (this.pendingScript != null) {
        this.pendingScript[5] = -1;
        this.pendingScript = null;
      } else {
        this.cameraMaxStep = -1;
      }
    }
  }
  
  /**
   * Queues the actor; flush applies the queue at once, while loadMap queues several and flushes
   * once at the end.
   */
  private void addActor(Actor actor, boolean flush)
  {
    actorsToAdd.addElement(actor);
    
    if (flush) {
      flushAdded();
    }
  }
  
  private void flushAdded() {
    if (actorsToAdd.size() == 0) {
      return;
    }
    Actor actor;
    for (int n = 0; n < actorsToAdd.size(); n++) {
      actor = (Actor)actorsToAdd.elementAt(n);
      // Each actor snaps to its position before joining the list.
      actor.snapToPosition();
      actors.addElement(actor);
    }
    
    actorsToAdd.removeAllElements();
  }
  
  private void removeActor(Actor actor, boolean flush)
  {
    actorsToRemove.addElement(actor);
    
    if (flush) {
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
  
  /**
   * Returns the first actor in list order on that tile, or null.
   */
  private Actor findActorAt(int row, int col)
  {
    for (int m = 0; m < actors.size(); m++) {
      Actor actor = (Actor)actors.elementAt(m);
      
      if ((actor.getTileY() == row) && (actor.getTileX() == col)) {
        return actor;
      }
    }
    return null;
  }
  
  /**
   * Floor division by 8, optionally after dropping the 8 fixed-point bits. 17 gives 2, 17 << 8
   * with fixedPoint gives 2, and -1 gives -1 rather than 0.
   */
  public static int toTileIndex(int value, boolean fixedPoint)
  {
    if (fixedPoint) {
      value >>= 8;
    }
    return value / 8 - ((value < 0) && (value % 8 != 0) ? 1 : 0);
  }
  
  /**
   * Reads levelN_1.rms: a byte level type, a skipped byte, byte rows and columns, rows x columns
   * shorts of tiles, a short object count with objects of short kind, short x, short y and byte
   * sequence, then trailing bytes that are skipped. Afterwards it creates the characters, the
   * observer and the swamp overlays, and snaps the camera.
   */
  private void loadMap(int map)
  {
    try
    {
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(ResourceCache.loadResource(new StringBuffer().append("level").append(map).append("_1.rms").toString())));
      
      if (highestLevel < levelIndex) {
        highestLevel = levelIndex;
      }
      // Progress is saved before the map is read.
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
      
      levelType = input.readByte();
      
      input.readByte();
      
      loadTileSets(tileSetNames[0]);
      
      mapRows = input.readByte();
      mapColumns = input.readByte();
      
      mapPixelWidth = (mapColumns * tileSize);
      mapPixelHeight = (mapRows * tileSize);
      
      this.fitsWidth = (mapPixelWidth <= GameCanvas.screenWidth);
      this.fitsHeight = (mapPixelHeight <= viewHeight);
      
      tiles = new short[mapRows * mapColumns];
      for (int i = 0; i < tiles.length; i++) {
        tiles[i] = input.readShort();
      }
      
      short objectCount = input.readShort();
      
      for (int m = 0; m < objectCount; m++) {
        short kind = input.readShort();
        
        short x = input.readShort();
        short y = input.readShort();
        
        byte sequence = input.readByte();
        
        Actor actor = Actor.fromPixels(x, y);
        // Kind 1 becomes a type-5 actor with spriteNames[5]. Kind 2 becomes a category-1 type-4
        // actor that tryPush can move. Other kinds are dropped.
        if (kind != 0) {
          if (kind == 1) {
            actor.sprite = new Sprite(spriteNames[5]);
            actor.type = 5;
            actor.sprite.setSequence(sequence, 0);
          } else {
            if (kind != 2) {
              continue;
            }
            actor.sprite = new Sprite(spriteNames[4]);
            actor.type = 4;
            actor.flags = new byte[2];
            actor.sprite.setSequence(sequence, 0);
            actor.category = 1;
          }
          addActor(actor, false);
        }
      }
      
      input.readByte();
      
      byte flag = input.readByte();
      if (flag == 0) {
        byte pairCount = input.readByte();
        for (int n = 0; n < pairCount; n++) {
          input.readByte();
          input.readByte();
        }
      }
      
      input.close();
      
      System.gc();
      
      inputLocked = false;
      
      // For levels 0 to 8 exactly one character is created: the elephant on 0, 3 and 6, the tiger
      // on 1, 4 and 7, and the sid on 2, 5 and 8. Each starts at health 8 facing right, and is
      // registered under the hash of its name.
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
        actorRegistry.put(new Integer("player_elephant".hashCode()), this.elephant);
        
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
        actorRegistry.put(new Integer("player_tiger".hashCode()), this.tiger);
        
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
        actorRegistry.put(new Integer("player_sid".hashCode()), this.sid);
        
        player = this.sid;
      }
      
      this.cameraTarget = player;
      // The starting facing is then set per level. These branches touch only the character that
      // level creates.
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
        // Each overlay starts hidden, and handleInput moves it onto the player.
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
      
      // A read failure skips this flush and sort, but the camera is still snapped.
      flushAdded();
      sortActors();
    }
    catch (Exception e)
    {
    }
    
    updateCamera(true);
  }
  
  private void checkEnd() {
    // Key 16384 with the cheat on also wins.
    if (((collectedCount == targetCount) && (collectedCount != 0)) || ((GameMidlet.cheatActive) && (GameMidlet.isKeyDown(16384))))
    {
      if (endTimer == -1) {
        endTimer = GameMidlet.frameCounter;
        levelWon = true;
        
        GameMidlet.clearKeys();
      }
    } else if ((timeLimit - (GameMidlet.frameCounter - timerStart) < 0) && (timeLimit != 0))
    {
      // Sound id 65558 is requested on every frame while the time is over.
      GameCanvas.playSound(65558);
      if (endTimer == -1)
        endTimer = GameMidlet.frameCounter;
    }
    if (endTimer != -1) {
      inputLocked = true;
      // After 20 frames, a win shows the results screen. A loss counts a retry and restarts the
      // level through GameMidlet.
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
  
  /**
   * Until a key is pressed, it draws the time used, the retries and a grade. On the press, it adds
   * bonusScore to the saved total, saves, resets the per-level counters and starts the next level,
   * or returns to a menu after the last one.
   */
  private void paintResults(Graphics g) {
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    
    MenuScreen.drawGradientBackground(g);
    if (!GameMidlet.consumeAnyKey()) {
      g.setColor(16777215);
      
      TextRenderer.drawText(2, g, GameMidlet.strings[50], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 12, 14, Graphics.TOP | Graphics.HCENTER);
      
      TextRenderer.drawText(2, g, GameMidlet.strings[51], GameCanvas.screenWidth / 20, GameCanvas.screenHeight * 3 / 10, Graphics.TOP | Graphics.LEFT);
      
      // timeLimit and timeLeft are in frames, and /10 turns them into the seconds shown: minutes
      // tens = seconds/600, minutes ones = seconds/60 % 10.
      int seconds = (timeLimit - timeLeft) / 10;
      // timeLeft is 0 after a results screen, and a negative time used is shown as 0.
      if (seconds < 0) seconds = 0;
      
      // For example, 1800 frames with 900 left gives 90 seconds and shows 01:30.
      TextRenderer.drawText(2, g, String.valueOf(seconds / 600), GameCanvas.screenWidth * 3 / 4 - 24, GameCanvas.screenHeight * 3 / 10, Graphics.TOP | Graphics.HCENTER);
      
      TextRenderer.drawText(2, g, String.valueOf(seconds / 60 % 10), GameCanvas.screenWidth * 3 / 4 - 12, GameCanvas.screenHeight * 3 / 10, Graphics.TOP | Graphics.HCENTER);
      
      TextRenderer.drawText(2, g, ":", GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight * 3 / 10, Graphics.TOP | Graphics.HCENTER);
      
      TextRenderer.drawText(2, g, String.valueOf(seconds % 60 / 10), GameCanvas.screenWidth * 3 / 4 + 12, GameCanvas.screenHeight * 3 / 10, Graphics.TOP | Graphics.HCENTER);
      
      TextRenderer.drawText(2, g, String.valueOf(seconds % 60 % 10), GameCanvas.screenWidth * 3 / 4 + 24, GameCanvas.screenHeight * 3 / 10, Graphics.TOP | Graphics.HCENTER);
      
      TextRenderer.drawText(2, g, GameMidlet.strings[53], GameCanvas.screenWidth / 20, GameCanvas.screenHeight * 5 / 10 - 6, Graphics.TOP | Graphics.LEFT);
      
      TextRenderer.drawText(2, g, String.valueOf(retries), GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight * 5 / 10 - 6, Graphics.TOP | Graphics.HCENTER);
      
      String grade = "D";
      // Score = 100 - (time percent + 2 × missed bonus + 15 × retries)/3. For example, half the
      // time with nothing else gives 100 - 50/3 = 84, an A. Without a time limit the time counts 0.
      int score = 100 - ((timeLimit == 0 ? 0 : seconds * 100 / (timeLimit / 10)) + (bonusMax - bonusScore) * 2 + retries * 15) / 3;
      
      // Grades fall at 75, 50 and 25 points, and below 25 the grade stays D. Each retry costs 5
      // points.
      if (score >= 75) {
        grade = "A";
      }
      else if (score >= 50) {
        grade = "B";
      }
      else if (score >= 25) {
        grade = "C";
      }
      
      TextRenderer.drawText(2, g, GameMidlet.strings[54], GameCanvas.screenWidth / 20, GameCanvas.screenHeight * 7 / 11, Graphics.TOP | Graphics.LEFT);
      
      TextRenderer.drawText(2, g, grade, GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight * 7 / 11, Graphics.TOP | Graphics.HCENTER);
      
      // The prompt blinks, shown during 5 of every 10 frames.
      if (GameMidlet.frameCounter % 10 < 5)
      {
        TextRenderer.drawText(1, g, GameMidlet.strings[39], GameCanvas.screenWidth / 2, GameCanvas.screenHeight * 8 / 10, Graphics.TOP | Graphics.HCENTER);
      }
      return;
    }
    
    // saveData[1] holds 0 to 99 and carries into saveData[2], up to 9. With 90 saved, a bonus of
    // 25 and 3 in saveData[2], the values become 15 and 4. At 9 the total stops at 99.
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
      GameMidlet.saveData[1] += bonusScore;
    }
    GameMidlet.writeRecord(1);
    
    levelFinished = false;
    retries = 0;
    
    timeLeft = 0;
    bonusMax = 0;
    
    GameMidlet.releaseGame();
    // Demo mode plays levels 0 to 2 and then shows the end menu. The full game plays 0 to 8 and
    // then goes back to the main menu.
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
  
  private static boolean inBounds(int row, int col) {
    if ((row >= 0) && (row <= mapRows - 1) && (col >= 0) && (col <= mapColumns - 1))
    {
      return true;
    }
    
    return false;
  }
  
  /**
   * Returns -1 both off the map and for an empty cell.
   */
  public static int getTileAt(int row, int col)
  {
    if (!inBounds(row, col)) {
      return -1;
    }
    return tiles[(row * mapColumns + col)];
  }
  
  /**
   * Only ids below 200 use the level set. Everything from 200 up uses the shared set.
   */
  private static Sprite getTileSet(int tile)
  {
    int set = tile / 200;
    
    Sprite tileSet;
    if (set == 0) {
      tileSet = levelTiles;
    } else
      tileSet = sharedTiles;
    return tileSet;
  }
  
  /**
   * Empty cells and cells off the map block. The kinds listed below pass for everyone, except kind
   * 320 for type-4 actors. The later checks look at the global player, not the actor argument, so
   * the answer for any actor depends on who is in control.
   */
  public static boolean isWalkable(Actor actor, int row, int col) {
    if (!inBounds(row, col)) {
      return false;
    }
    short tile = tiles[(row * mapColumns + col)];
    
    if (tile != -1) {
      int kind = getTileSet(tile).getSequenceDuration(tile % 200);
      
      if ((kind == 320) && (actor.type == 4))
        return false;
      if ((kind == 10) || (kind == 30) || (kind == 300) || (kind == 550) || (kind == 320) || (kind == 350) || (kind == 360) || (kind == 450))
        return true;
      if ((player != null) && (player.type == 1))
      {
        // During a tiger leap every non-empty tile passes.
        if ((player.sprite.sequence >= 8) && (player.sprite.sequence <= 11)) {
          return true;
        }
        // One-way kinds: 240 passes while facing right, 260 facing left, 270 facing down and 250
        // facing up, each only while speed on that axis is not moving backwards.
        if (((player.flags[1] == 2) && (kind == 240) && (player.speedX >= 0)) || ((player.flags[1] == 6) && (kind == 260) && (player.speedX <= 0)) || ((player.flags[1] == 4) && (kind == 270) && (player.speedY >= 0)) || ((player.flags[1] == 0) && (kind == 250) && (player.speedY <= 0)))
        {
          return true;
        }
      }
      else if ((player != null) && (player.type == 2) && 
        (kind >= 580) && (kind <= 630))
      {
        return true;
      }
    }
    
    return false;
  }
  
  public static boolean isSpecialTile(int tile)
  {
    for (int m = 0; m < ResourceArrays.specialTiles.length; m++) {
      if (tile == ResourceArrays.specialTiles[m]) {
        return true;
      }
    }
    return false;
  }
  
  public static int toPixels(int value)
  {
    // At any other size, values scale by tileSize / 8, so with 16 toPixels(10) is 20 and
    // fromScreen(20) is 10.
    if (tileSize == 8) {
      return value;
    }
    return value * tileSize / 8;
  }
  
  public static int fromScreen(int value)
  {
    if (tileSize == 8) {
      return value;
    }
    return value * 8 / tileSize;
  }
  
  /**
   * The elephant starts a type-4 block moving when it faces it and its sprite lies within the
   * block's span across that axis. The player must be moving along one axis and the block must be
   * still.
   */
  private static void tryPush(Actor stone)
  {
    if ((stone.type == 4) && (player.type == 0)) {
      boolean alignedVertically = !(((player.flags[1] != 0) && (player.flags[1] != 4)) || (player.sprite.offsetX <= stone.sprite.offsetX + (stone.offsetX >> 8)) || (player.sprite.offsetX >= stone.sprite.offsetX + (stone.offsetX >> 8) + (stone.width >> 8)));
      
      boolean aligned = alignedVertically || !(((player.flags[1] != 6) && (player.flags[1] != 2)) || (player.sprite.offsetY <= stone.sprite.offsetY + (stone.offsetY >> 8)) || (player.sprite.offsetY >= stone.sprite.offsetY + (stone.offsetY >> 8) + (stone.height >> 8)));
      
      if ((stone.type == 4) && (aligned) && (player.isMoving()) && ((player.speedX == 0) || (player.speedY == 0)) && (!stone.isMoving())) {
        stone.flags[1] = player.flags[1];
        // Both slow to 256 in the push direction, so a player at -512 and the block both move at
        // -256, and pushing then holds off key movement.
        if (player.speedX != 0)
          player.speedX = (player.speedX < 0 ? -256 : 256);
        if (player.speedY != 0) {
          player.speedY = (player.speedY < 0 ? -256 : 256);
        }
        stone.speedX = player.speedX;
        stone.speedY = player.speedY;
        stone.refresh();
        pushing = true;
      }
      return;
    }
  }
  
  /**
   * A targetX of -1 means no pointer. Otherwise flags[5] points toward the target with the
   * vertical axis first, using the same 0, 4, 6, 2 codes as drawBox's arrowSide, and values[4] and
   * values[5] hold the target in pixels. Modes other than 3 set the text as mode 1.
   */
  private static Actor createBubble(String text, int x, int y, int targetX, int targetY, int mode, boolean screenFixed, boolean fullScreen)
  {
    Actor bubble = Actor.create(x, y);
    bubble.initFlags();
    bubble.category = 5;
    bubble.toggles[2] = fullScreen;
    if (mode == 3) {
      bubble.setText(text, mode);
    } else {
      bubble.setText(text, 1);
    }
    if (targetX == -1) {
      bubble.values[4] = -1;
      bubble.values[5] = -1;
      
      bubble.flags[5] = -1;
    } else {
      if (targetY < y) {
        bubble.flags[5] = 0;
      } else if (targetY > y) {
        bubble.flags[5] = 4;
      } else if (targetX < x) {
        bubble.flags[5] = 6;
      } else if (targetX > x) {
        bubble.flags[5] = 2;
      }
      bubble.values[4] = (targetX >> 8);
      bubble.values[5] = (targetY >> 8);
    }
    bubble.toggles[0] = true;
    bubble.toggles[1] = screenFixed;
    return bubble;
  }
  
  private static Actor spawnActor(int type, int sequence, int row, int col) {
    Actor actor = Actor.createAtTile(row, col);
    actor.category = 1;
    actor.sprite = new Sprite(spriteNames[type]);
    actor.type = type;
    // Spawned actors start with no last direction and use the sprite whose index equals their
    // type.
    actor.lastDirection = -1;
    actor.sprite.setSequence(sequence, 0);
    return actor;
  }
  
  /**
   * Paints in layers: background, visible tiles, ground actors, sorted actors, observe arrows,
   * countdown, bubble, counter strip, end banner, results screen and cheat label.
   */
  public final void paint(Graphics g)
  {
    int originX = -camera[0];
    int originY = -camera[1];
    
    g.setColor(15182426);
    g.fillRect(0, 0, GameCanvas.screenWidth, viewHeight);
    g.setClip(0, 0, GameCanvas.screenWidth, viewHeight);
    
    int firstRow = Math.max(0, camera[1] / tileSize);
    int firstCol = Math.max(0, camera[0] / tileSize);
    
    // One extra column is included so a partly scrolled column at the right edge is drawn.
    int lastRow = Math.min(mapRows - 1, (camera[1] + viewHeight) / tileSize);
    int lastCol = Math.min(mapColumns - 1, (camera[0] + GameCanvas.screenWidth) / tileSize + 1);
    // lengths of pending runs of plain tiles that are filled as one rectangle
    int lightRun = 0;
    int darkRun = 0;
    for (int row = firstRow; row <= lastRow; row++) {
      for (int col = firstCol; col <= lastCol; col++) {
        short tile = tiles[(row * mapColumns + col)];
        if (tile == -1) {
          continue;
        }
        int set = tile / 200;
        int index = tile % 200;
        
        int limit;
        if (set == 0) {
          limit = 136;
        } else {
          limit = 7;
        }
        // Set 1 is never drawn, and neither are level-set indices from 136 up or shared-set
        // indices from 7 up. Those cells show the background fill.
        if ((set == 1) || (index >= limit)) {
          continue;
        }
        if (set == 2) {
          if (lightRun != 0) {
            g.setColor(10663958);
            g.fillRect((col - lightRun) * tileSize + originX, row * tileSize + originY, lightRun * 8, 8);
            lightRun = 0;
          }
          if (darkRun != 0) {
            g.setColor(1790999);
            g.fillRect((col - darkRun) * tileSize + originX, row * tileSize + originY, darkRun * 8, 8);
            darkRun = 0;
          }
          sharedTiles.frames[sharedTiles.partFrameIds[sharedTiles.sequences[index][0]][0]].draw(g, col * tileSize + originX, row * tileSize + originY, 0);
        }
        else if (index == 5)
        {
          if (col == lastCol) {
            g.setColor(10663958);
            g.fillRect((col - lightRun) * tileSize + originX, row * tileSize + originY, (lightRun + 1) * 8, 8);
            lightRun = 0;
          } else {
            lightRun++;
          }
        }
        else if (index == 118)
        {
          if (col == lastCol) {
            g.setColor(1790999);
            g.fillRect((col - darkRun) * tileSize + originX, row * tileSize + originY, (darkRun + 1) * 8, 8);
            darkRun = 0;
          } else {
            darkRun++;
          }
        } else if (index != 8)
        {
          if (lightRun != 0) {
            g.setColor(10663958);
            g.fillRect((col - lightRun) * tileSize + originX, row * tileSize + originY, lightRun * 8, 8);
            lightRun = 0;
          }
          if (darkRun != 0) {
            g.setColor(1790999);
            g.fillRect((col - darkRun) * tileSize + originX, row * tileSize + originY, darkRun * 8, 8);
            darkRun = 0;
          }
          levelTiles.frames[levelTiles.partFrameIds[levelTiles.sequences[index][0]][0]].draw(g, col * tileSize + originX, row * tileSize + originY, 0);
        }
      }
    }
    
    for (int j = 0; j < groundActors.size(); j++) {
      ((Actor)groundActors.elementAt(j)).render(g, originX, originY);
    }
    
    for (int j = 0; j < visibleActors.size(); j++) {
      ((Actor)visibleActors.elementAt(j)).render(g, originX, originY);
    }
    
    if (observing)
    {
      // The observer's four arrow frames sit at the top, right, bottom and left of the view and
      // shift 3 pixels outward during 5 of every 9 frames.
      observer.sprite.frames[0].draw(g, GameCanvas.screenWidth / 2 + observer.sprite.partOffsetX[0][0], (GameCanvas.screenHeight - 22) / 12 + observer.sprite.partOffsetY[0][0] + (GameMidlet.frameCounter % 9 < 4 ? 0 : 3));
      
      observer.sprite.frames[1].draw(g, GameCanvas.screenWidth * 11 / 12 + observer.sprite.partOffsetX[1][0] + (GameMidlet.frameCounter % 9 < 4 ? 0 : 3), (GameCanvas.screenHeight - 22) / 2 + observer.sprite.partOffsetY[1][0]);
      
      observer.sprite.frames[2].draw(g, GameCanvas.screenWidth / 2 + observer.sprite.partOffsetX[2][0], (GameCanvas.screenHeight - 22) * 11 / 12 + observer.sprite.partOffsetY[2][0] + (GameMidlet.frameCounter % 9 < 4 ? 0 : -3));
      
      observer.sprite.frames[3].draw(g, GameCanvas.screenWidth / 12 + observer.sprite.partOffsetX[3][0] + (GameMidlet.frameCounter % 9 < 4 ? 0 : -3), (GameCanvas.screenHeight - 22) / 2 + observer.sprite.partOffsetY[3][0]);
    }
    
    g.setColor(16777215);
    
    if (timeLimit != 0) {
      // The countdown only advances while play runs. It freezes while finished, in the in-game
      // menu (state 110), in a cutscene or after a win.
      if ((!levelFinished) && (GameMidlet.state != 110) && (!cutscene) && (!levelWon)) {
        timeLeft = (timeLimit - (GameMidlet.frameCounter - timerStart));
      }
      
      // Once time has run out, timeLeft is negative and the clock is not drawn.
      if (timeLeft >= 0) {
        int seconds = timeLeft / 10;
        
        TextRenderer.drawText(2, g, String.valueOf(seconds / 600), 94, 2, Graphics.TOP | Graphics.HCENTER);
        
        TextRenderer.drawText(2, g, String.valueOf(seconds / 60 % 10), 100, 2, Graphics.TOP | Graphics.HCENTER);
        
        TextRenderer.drawText(2, g, ":", 106, 2, Graphics.TOP | Graphics.HCENTER);
        
        TextRenderer.drawText(2, g, String.valueOf(seconds % 60 / 10), 115, 2, Graphics.TOP | Graphics.HCENTER);
        
        TextRenderer.drawText(2, g, String.valueOf(seconds % 60 % 10), 121, 2, Graphics.TOP | Graphics.HCENTER);
      }
    }
    
    if (speechBubble != null) {
      speechBubble.render(g, originX, originY);
    }
    
    // The counter strip and soft keys are hidden on the results screen and while paused.
    if ((!EditorTools.enabled) && (!levelFinished) && (!paused))
    {
      paintCounter(g);
      GameMidlet.drawSoftKeys(g, 4);
    }
    
    if (endTimer != -1) {
      if (levelWon)
      {
        g.setClip(0, 0, GameCanvas.screenWidth, viewHeight);
        
        MenuScreen.drawBar(g, GameCanvas.thirdHeight, 25);
        
        TextRenderer.drawText(2, g, GameMidlet.getString(48), GameCanvas.screenWidth / 2, GameCanvas.winTextY, 110, 14, Graphics.TOP | Graphics.HCENTER);
      }
      else {
        g.setClip(0, 0, GameCanvas.screenWidth, viewHeight);
        
        MenuScreen.drawBar(g, GameCanvas.thirdHeight, 25);
        
        TextRenderer.drawText(2, g, GameMidlet.getString(49), GameCanvas.screenWidth / 2, GameCanvas.loseTextY, 110, 14, Graphics.TOP | Graphics.HCENTER);
      }
    }
    
    if (levelFinished) {
      paintResults(g);
    }
    
    if (GameMidlet.cheatActive) {
      g.setColor(16711680);
      g.drawString("GOD", 5, 5, 0);
    }
  }
  
  /**
   * Width -1 fits the first line plus 8 pixels. Height -1 fits at most maxLines lines plus 8. The
   * box is then moved by its anchor and kept on screen with a 3-pixel margin, drawn with a 2-pixel
   * dark border, and fills up to maxLines lines starting at firstLine. An arrow is drawn on
   * arrowSide at arrowPos unless arrowPos is -1.
   */
  public static void drawBox(Graphics g, int x, int y, int width, int height, String[] lines, int maxLines, int firstLine, int anchor, int arrowPos, int arrowSide, boolean showText)
  {
    if (width == -1)
      width = TextRenderer.textWidth(0, lines[0]) + 8;
    if (height == -1)
      height = Math.min(lines.length, maxLines) * TextRenderer.fontHeights[0] + 8;
    if ((anchor & Graphics.RIGHT) > 0) {
      x -= width;
    } else if ((anchor & Graphics.HCENTER) > 0) {
      x -= width / 2;
    }
    if ((anchor & Graphics.BOTTOM) > 0) {
      y -= height;
    } else if ((anchor & Graphics.VCENTER) > 0) {
      y -= height / 2;
    }
    // A box that would start left of the screen moves to x 3 instead of 0.
    if (x < 0)
      x = 3;
    else if (x + width > GameCanvas.screenWidth) {
      x = GameCanvas.screenWidth - 3 - width;
    }
    g.setColor(0);
    g.fillRect(x, y, width, height);
    g.setColor(15132390);
    g.fillRect(x + 2, y + 2, width - 4, height - 4);
    
    if (showText) {
      int textY = y + 5;
      int shown = 0;
      for (int line = firstLine; (shown < maxLines) && (line < lines.length); line++, shown++) {
        g.setColor(0);
        TextRenderer.drawText(0, g, lines[line], x + width / 2, textY, Graphics.TOP | Graphics.HCENTER);
        
        textY += TextRenderer.fontHeights[0];
      }
    }
    if ((showText) && (arrowPos != -1)) {
      int pos;
      if (arrowSide == 4) {
        // The arrow never starts closer than 3 pixels to the box's left or top edge.
        pos = Math.max(x + 3, arrowPos);
        arrows[0].draw(g, pos + arrows[0].width / 2, y + height - 2, Graphics.TOP | Graphics.HCENTER);
        return;
      }
      if (arrowSide == 0) {
        pos = Math.max(x + 3, arrowPos);
        arrows[1].draw(g, pos + arrows[0].width / 2, y + 2, Graphics.BOTTOM | Graphics.HCENTER);
        return;
      }
      if (arrowSide == 6) {
        pos = Math.max(y + 3, arrowPos);
        arrows[2].draw(g, x + 2, pos + arrows[0].height / 2, Graphics.VCENTER | Graphics.RIGHT);
        return;
      }
      if (arrowSide == 2) {
        pos = Math.max(y + 3, arrowPos);
        arrows[3].draw(g, x + width - 2, pos + arrows[0].height / 2, Graphics.VCENTER | Graphics.LEFT);
      }
    }
  }
  
  /**
   * Draws the strip below the map view with three-colour border lines and the collected count
   * against the target, e.g. "2 / 5". It draws only after showCounter has been set.
   */
  private void paintCounter(Graphics g) {
    g.setClip(0, viewHeight - 3, GameCanvas.screenWidth, 25);
    if (showCounter) {
      int y = GameCanvas.screenHeight - 20 - 3;
      g.setColor(6601187);
      g.fillRect(0, y, GameCanvas.screenWidth, 20);
      g.setColor(4235749);
      g.drawLine(0, y, GameCanvas.screenWidth, y);
      g.drawLine(0, y + 20, GameCanvas.screenWidth, y + 20);
      y++;
      g.setColor(19917);
      g.drawLine(0, y, GameCanvas.screenWidth, y);
      g.drawLine(0, y + 20, GameCanvas.screenWidth, y + 20);
      y++;
      g.setColor(256);
      g.drawLine(0, y, GameCanvas.screenWidth, y);
      g.drawLine(0, y + 20, GameCanvas.screenWidth, y + 20);
      // The counter icon and text use fixed coordinates, not coordinates derived from
      // GameCanvas.screenHeight.
      GameMidlet.counterIcon.draw(g, 42, 145);
      
      TextRenderer.drawText(2, g, new StringBuffer().append(collectedCount).append(" / ").append(targetCount).toString(), 57, 142, Graphics.TOP | Graphics.LEFT);
    }
  }
}
