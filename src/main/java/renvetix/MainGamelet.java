/*
 * Game controller that owns the persistent record store and builds each screen from it. The
 * constructor makes sure a store with the expected layout exists. It rebuilds the store through
 * initDataBase when the store is missing, record 3 can't be read, or record 3 carries a different
 * version string. The screen factories then read fixed record ids: 1 for the sound and vibration
 * flags, 2 for the level, 4 onward for scores and 35 for a saved game. createGameScreen sets
 * gameState, and saveGame and restoreGame do nothing until it is set.
 */
package renvetix;

import app.util.PropertyStrings;
import app.util.ResourceUtil;
import game.AppController;
import game.ListScreen;
import game.MenuScreen;
import game.RecordStorage;
import game.SoundPlayer;
import game.Scene;
import game.SplashScreen;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MainGamelet extends AppController {

    GameLevel gameState = null;
    /**
     * Public and static; it is overwritten from record 2 each time createGameScreen runs.
     */
    public static int level;
    RecordStorage store = null;
    MenuScreen menuScreen = null;
    PropertyStrings strings = new PropertyStrings("/game.properties");
    boolean started;

    public MainGamelet(MIDlet midlet)
    {
        super(midlet);
        level = 1;

        // When the store is missing, it is still deleted before being created, and then it is
        // filled with default records.
        if(recordStoreExists("ButhfightingNet"))
          store = new RecordStorage("ButhfightingNet");
        else
        {
           RecordStorage.deleteStore("ButhfightingNet");
           store = new RecordStorage("ButhfightingNet");
           initDataBase();
        }

        byte[] staticData = null;
        try
        {
          staticData = store.getRecord(3);
          String staticBuffer = new String(staticData,0,staticData.length);
          String versionInfo = ResourceUtil.extractBracketField(staticBuffer,4);
          if(!versionInfo.equals("A01.01.02.12"))
          {
             store.close();
             RecordStorage.deleteStore("ButhfightingNet");
             store = new RecordStorage("ButhfightingNet");
             initDataBase();
          }
        }
        catch(Exception e)
        {
           store.close();
           RecordStorage.deleteStore("ButhfightingNet");
           store = new RecordStorage("ButhfightingNet");
           initDataBase();
        }
        
        this.frameRate = 18;
        SoundPlayer.getInstance();
    }

    public Scene createTitleScreen()
    {
        return new SplashScreen(new String[]{"/title.png"}, false);

    }

    public Scene createExitTitleScreen()
    {
        return new SplashScreen(new String[]{"/title.png"}, true);
    }

    public MenuScreen createMenuScreen()
    {
        menuScreen = new MenuScreen("/start.png");

        byte[] recordData = store.getRecord(35);
        String buffer = new String(recordData, 0, recordData.length);
        // Record 35 holds "000000" until saveGame writes game state there, so any other content
        // selects showSubMenu instead of showMainMenu.
        if (!buffer.equals("000000")) {
            menuScreen.showSubMenu();
        } else {
            menuScreen.showMainMenu();
        }
        if (!started) {
            started = true;
        }
        return menuScreen;
    }

    public Scene createHelpScreen()
    {
        String[] texts = new String[] {
            strings.getString("MyGamelet.help1"),
            strings.getString("MyGamelet.help2"),
            strings.getString("MyGamelet.help3"),
            strings.getString("MyGamelet.help4"),
            strings.getString("MyGamelet.help5"),
            strings.getString("MyGamelet.help6")

        };
        return new ListScreen(strings.getString("MyGamelet.helpTitle"),
                texts);
    }

    public Scene createAboutScreen()
    {
        String[] texts = new String[] {
                strings.getString("MyGamelet.about1"),
                strings.getString("MyGamelet.about2"),
                strings.getString("MyGamelet.about3"),
                strings.getString("MyGamelet.about6"),
                strings.getString("MyGamelet.about4"),
                strings.getString("MyGamelet.about5")

        };
        return new ListScreen(strings.getString("MyGamelet.aboutTitle"),
                texts);
    }

    public Scene createOptionsScreen()
    {
        OptionsScreen oscreen = new OptionsScreen();
        oscreen.init(store, strings, gameState);
        return oscreen;
    }

    public Scene createTopScoresScreen() {
        // Only indices 2 to 6 are filled, which lines them up with the text rows that follow the
        // two header lines.
        String[] score = new String[12];
        for(int i=0;i<5;i++)
        {
           // Reads the first five score records, ids 4 to 8.
           byte[] data = store.getRecord(4+i);
           String buffer = new String(data,0,data.length);
           score[i+2] = buffer;
        }

        String[] texts = new String[7];
        texts[0] = (new StringBuffer()).append("  ").
                append(strings.getString("MyGamelet.score")).append("        ").
                append(strings.getString("MyGamelet.date")).toString();
        texts[1]= "---------------------";

        for(int i=0;i<5;i++)
        {
           // Each row joins bracket field 1 (the score) and field 2 (the date) of the record, with
           // five spaces between them.
           texts[i + 2] = (new StringBuffer().
                           append(ResourceUtil.extractBracketField(score[i+2],1)).
                           append("     ").append(ResourceUtil.extractBracketField(score[i+2],2))).toString();
        }

        return new ListScreen(strings.getString("MyGamelet.topScore"),
                texts);
    }

    public Scene createGameOverScreen()
    {
        return null;
    }

    public Scene createGameScreen()
    {
        byte[] data = store.getRecord(2);
        String buffer = new String(data,0,data.length);
        // Record 2 holds the level as digits; the default "01" parses to 1.
        level = Integer.parseInt(buffer);
        gameState = new GameLevel(level,store,strings);

        byte[] sound = store.getRecord(1);
        buffer = new String(sound,0,sound.length);
        String buf = ResourceUtil.extractBracketField(buffer,1);
        // In record 1 a "0" field means on, so "[1][0]" gives sound off and alerts on.
        if(buf.equals("0"))
           gameState.soundOn = true;
        else
           gameState.soundOn = false;
        buf = ResourceUtil.extractBracketField(buffer,2);
        if(buf.equals("0"))
           gameState.alertsOn = true;
        else
           gameState.alertsOn = false;

        return gameState;

    }

    public void saveGame()
    {
        if(gameState != null)
        {
           // A finished or lost game leaves record 35 unchanged, but high scores are updated in
           // every case.
           if(!gameState.gameOver && !gameState.gameComplete)
           {
              byte[] data = gameState.saveState();
              store.setRecord(35,data,0,data.length);
           }
           gameState.updateHighScores();
        }
    }

    public void restoreGame()
    {

        // Restores record 35 only when this run has a game; gameState is set by createGameScreen.
        if(gameState != null)
        {
           byte[] data1 = store.getRecord(35);
           gameState.restoreState(data1);
        }

    }

    public boolean recordStoreExists(String name)
    {
       RecordStore rs = null;
       try
       {
          // Opening with createIfNecessary false throws RecordStoreNotFoundException when the
          // store is absent. That is the only case reported as false; any other exception counts
          // as the store existing.
          rs = RecordStore.openRecordStore(name,false);
       }
       catch(RecordStoreNotFoundException rsnfe)
       {
          return false;
       }
       catch(Exception e)
       {
          return true;
       }
       finally
       {
          try
          {
             // This runs before each return. When opening failed, rs is null and the resulting
             // exception is swallowed.
             rs.closeRecordStore();
          }
          catch(Exception e1) { }
       }
       return true;
    }

    public void initDataBase()
    {
       // Records are added in the order that the getRecord ids used elsewhere assume, so this runs
       // only right after a fresh store is created.
       String recordString;
       byte[] recordData;

       //1:声音 0=on，震动 0=on
       recordString = "[0][0]";
       recordData = recordString.getBytes();
       store.addRecord(recordData,0,recordData.length);

       //2:关卡
       recordString = "01";
       recordData = recordString.getBytes();
       store.addRecord(recordData,0,recordData.length);

       //3:静态数据，第4项为版本号
       recordString = "[bf][][000000000][A01.01.02.12]";
       recordData = recordString.getBytes();
       store.addRecord(recordData,0,recordData.length);

       //4-34:成绩记录[分数][日期]
       recordString = "[000000][2006/01/02]";
       for(int i=0;i<31;i++)
       {
          recordData = recordString.getBytes();
          store.addRecord(recordData,0,recordData.length);
       }

       //35:暂停游戏时的状态
       recordString = "000000";
       recordData = recordString.getBytes();
       store.addRecord(recordData,0,recordData.length);
       // After record 35 come one "00000" record and then five pairs of "00000" and
       // "[0][0][0][0][0]", giving 46 records in all.
       recordString = "00000";
       recordData = recordString.getBytes();
       store.addRecord(recordData,0,recordData.length);

       for(int i=0;i<5;i++)
       {
          recordString = "00000";
          recordData = recordString.getBytes();
          store.addRecord(recordData,0,recordData.length);
          recordString = "[0][0][0][0][0]";
          recordData = recordString.getBytes();
          store.addRecord(recordData,0,recordData.length);
       }
       System.out.println("The DataBase Inited!");
    }
}
