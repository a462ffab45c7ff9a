/*
 * Connects the MIDlet lifecycle to the game controller: the constructor builds a MainGamelet, and
 * startApp, pauseApp and destroyApp forward to its start, onPauseApp and clearScreens methods.
 */
package renvetix;

import game.AppController;

import javax.microedition.midlet.MIDlet;

public class Renvetix extends MIDlet {
    static Renvetix instance;
    AppController game;
    
    public Renvetix() {
        game = new MainGamelet(this);
    }
    
    protected void startApp() {
        game.start();
    }
    
    protected void pauseApp() {
        game.onPauseApp();
    }
    
    protected void destroyApp(boolean unconditional) {
        game.clearScreens(unconditional);
        game = null;
    }
    
    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
