/*
 * Settings screen with three rows: a sound toggle, a vibration toggle and a link to the top
 * scores. Key handlers only set flags. update consumes those flags once per call, either moving
 * the selection with wraparound or acting on the chosen row through pendingRow. init must run
 * before use: it stores the record store, draws a bordered background into an offscreen image that
 * render copies each frame, and loads the saved toggles from record 1. The toggles are written
 * back to record 1, and to the live game if there is one, only when key code -7 leaves the screen.
 */
package renvetix;

import game.AppController;
import game.RecordStorage;
import game.Scene;
import app.util.PropertyStrings;
import app.util.ResourceUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 音效和震动的设置及返回
 */
public class OptionsScreen implements Scene {

    private final int textColor = 0xFDC501;
    private final int shadowColor = 0x55C501;
    private final int highlightColor = 0xFF0000;
    private int selectedRow;
    private final String[] soundLabels = new String[2];
    private final String[] vibrateLabels = new String[2];
    /**
     * Holds references taken from soundLabels and vibrateLabels, which update compares by identity
     * with ==. Row 2 is the fixed top-scores label.
     */
    private String[] rowLabels;

    private Image buffer;
    Graphics bufferGraphics;
    /**
     * Row chosen with fire and waiting for update to act on it; -1 means no row is pending.
     */
    private int pendingRow;
    boolean firePressed;
    boolean rightPressed;
    boolean leftPressed;
    AppController owner;
    RecordStorage store;
    PropertyStrings strings;
    GameLevel gameState;

    public OptionsScreen() {
    }

    public void init(RecordStorage store, PropertyStrings strings, GameLevel gs) {

        this.store = store;
        this.strings = strings;
        if (gs != null) {
            this.gameState = gs;
        }
        this.soundLabels[0] = strings.getString("MyOption.soundOn");
        this.soundLabels[1] = strings.getString("MyOption.soundOff");
        this.vibrateLabels[0] = strings.getString("MyOption.vibrateOn");
        this.vibrateLabels[1] = strings.getString("MyOption.vibrateOff");
        this.selectedRow = 0;

        // The offscreen image is created once and reused when init runs again.
        if (this.buffer == null) {
            this.buffer = Image.createImage(AppController.screenLayout.width,
                    AppController.screenLayout.height);
        }
        this.bufferGraphics = this.buffer.getGraphics();
        this.bufferGraphics.setColor(0x000000);
        this.bufferGraphics.fillRect(0, 0, AppController.screenLayout.width,
                AppController.screenLayout.height);
        // Four nested one-pixel rectangles in blue form a four-pixel border.
        this.bufferGraphics.setColor(0xff);
        for (int i = 0; i < 4; i++) {
            this.bufferGraphics.drawRect(i, i, AppController.screenLayout.width - i * 2,
                    AppController.screenLayout.height - i * 2);
        }
        this.pendingRow = -1;
        this.rowLabels = new String[3];
        this.firePressed = false;
        this.rightPressed = false;
        this.leftPressed = false;
        this.owner = AppController.instance;
        // These defaults hold only until loadSettings replaces the first two rows with the stored
        // values.
        this.rowLabels[0] = this.soundLabels[0];
        this.rowLabels[1] = this.vibrateLabels[0];
        this.rowLabels[2] = strings.getString("MyOption.topScore");
        loadSettings();
    }

    public void update(long delta) {
        // Navigation is ignored while a row action is pending.
        if (this.pendingRow < 0) {
            if (this.leftPressed) {
                // Moving up from row 0 wraps to the last row, 2, and moving down from row 2 wraps
                // to 0.
                this.selectedRow = this.selectedRow <= 0
                        ? this.rowLabels.length - 1 : this.selectedRow - 1;
            }
            if (this.rightPressed) {
                this.selectedRow = this.selectedRow >= this.rowLabels.length - 1
                        ? 0 : this.selectedRow + 1;
            }
            if (this.firePressed) {
                this.pendingRow = this.selectedRow;
            }
        }
        // The flags are cleared on every update, so each key press moves or acts once however many
        // frames pass.
        this.rightPressed = this.leftPressed = this.firePressed = false;
        switch (this.pendingRow) {
            case 0:
                this.pendingRow = -1;
                // Toggling swaps to the other element of soundLabels; nothing is stored until
                // saveSettings runs.
                this.rowLabels[0] = this.rowLabels[0] == this.soundLabels[0]
                        ? this.soundLabels[1] : this.soundLabels[0];
                break;

            case 1:
                this.pendingRow = -1;
                this.rowLabels[1] = this.rowLabels[1] == this.vibrateLabels[0]
                        ? this.vibrateLabels[1] : this.vibrateLabels[0];
                break;
            case 2:
                this.pendingRow = -1;
                this.owner.navigate(AppController.actionTopScores);
                break;
        }
    }

    public void render(Graphics graphics) {

        graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(textColor);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_LARGE));
        graphics.drawString(this.strings.getString("MyOption.set"),
                AppController.screenLayout.centerX,
                5, Graphics.TOP | Graphics.HCENTER);
        ResourceUtil.drawShadowedString(graphics,
                this.strings.getString("MyOption.back"),
                AppController.screenLayout.width - 5,
                AppController.screenLayout.height - 5, Graphics.RIGHT | Graphics.BOTTOM,
                this.textColor, this.shadowColor);
        ResourceUtil.drawShadowedString(graphics,
                this.strings.getString("MyOption.set"),
                8, AppController.screenLayout.height - 5, Graphics.LEFT | Graphics.BOTTOM,
                this.textColor, this.shadowColor);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Rows sit at y = height/4 + step*n - 10, with step = (3*height/4)/5. For a screen 320
        // pixels high, step is 48 and the rows land at 70, 118 and 166.
        int distanceBetweenRows = ((AppController.screenLayout.height * 3) / 4) / 5;

        for (int n = 0; n < this.rowLabels.length; n++) {
            ResourceUtil.drawShadowedString(graphics, this.rowLabels[n],
                    AppController.screenLayout.centerX,
                    AppController.screenLayout.height / 4 + distanceBetweenRows * n - 10,
                    Graphics.TOP | Graphics.HCENTER,
                    (n == this.selectedRow ? highlightColor : textColor), shadowColor);
        }
    }

    public void onKeyPressed(int keyCode) {
        // Game actions are checked first and raw key codes second, so a single key can trigger
        // both switches.
        switch (AppController.canvas.getGameAction(keyCode)) {
            case Canvas.UP:
            case Canvas.LEFT:
                this.leftPressed = true;
                break;
            case Canvas.DOWN:
            case Canvas.RIGHT:
                this.rightPressed = true;
                break;
            case Canvas.FIRE:
                this.firePressed = true;
                break;
        }
        switch (keyCode) {
            // Key code -6 behaves like fire, while -7 saves the settings and returns to the menu.
            case -6:
                this.firePressed = true;
                break;
            case -7:
                saveSettings();
                this.owner.navigate(AppController.actionMenu);
                break;
        }
    }

    public void onKeyRepeated(int keyCode) {
    }

    public void onEnter() {
    }

    public void onLeave() {
    }

    public void onKeyReleased(int keyCode) {
    }

    public void saveSettings() {
        String res = null;
        String sound = null;
        String vibration = null;
        // A "0" field means on, the same encoding that MainGamelet.createGameScreen reads. Sound
        // on with vibration off writes "[0][1]".
        if (this.rowLabels[0].equals(this.soundLabels[0])) {
            sound = "0";
            if (gameState != null) {
                gameState.soundOn = true;
            }
        } else {
            sound = "1";
            if (gameState != null) {
                gameState.soundOn = false;
            }
        }
        if (this.rowLabels[1].equals(this.vibrateLabels[0])) {
            vibration = "0";
            if (gameState != null) {
                gameState.alertsOn = true;
            }
        } else {
            vibration = "1";
            if (gameState != null) {
                gameState.alertsOn = false;
            }
        }
        res = new StringBuffer().append("[").append(sound).append("][").
                append(vibration).append("]").toString();

        byte[] recordData = res.getBytes();

        store.setRecord(1, recordData, 0, recordData.length);
    }

    public void loadSettings() {
        byte[] recordData = this.store.getRecord(1);
        String buffer = new String(recordData, 0, recordData.length);
        // Each field digit indexes the label array directly, so "[1][0]" selects soundOff and
        // vibrateOn.
        this.rowLabels[0] = this.soundLabels[Integer.parseInt(ResourceUtil.extractBracketField(buffer, 1))];
        this.rowLabels[1] = this.vibrateLabels[Integer.parseInt(ResourceUtil.extractBracketField(buffer, 2))];
    }
}
