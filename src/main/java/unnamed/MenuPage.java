/*
 * Animates the two menu covers on each tick, driven by pendingPage. With no pending page they
 * slide apart until the gap reaches the scaled open distance, then snap open. With a page pending
 * they slide together, snap shut, then clear the scene and load that page's layout.
 */
package unnamed;

import com.dorrenix.snowrallycommon.GenericApp;

public final class MenuPage extends GameMenuScreen {
    public MenuPage(final GenericApp caller) {
        super(caller);
    }

    public final void tick(final float delta) {
        // Nothing moves until both covers exist.
        if(GameMenuScreen.cover1Sprite == null || this.cover2Sprite == null) {
            return;
        }
        // The gap between the covers drives the animation.
        int min = GameMenuScreen.cover1Sprite.y;
        int max = this.cover2Sprite.y;

        int diff = max - min;

        if(this.pendingPage == null) {
            //open the covers
            final int openDistance = GuiManager.scale(310);

            //perform final snapping logic
            if(diff >= openDistance) {
                GameMenuScreen.cover1Sprite.y = GuiManager.scale(-110);
                this.cover2Sprite.y = GuiManager.scale(220);
                return;
            }

            // The step shrinks as the gap nears its target: e.g. delta 0.016, open distance 310
            // and gap 110 give 0.016 * 230 = 3.
            int delt = (int)(delta * (openDistance - diff + 30));
            if(delt < 2) {
                //minimum step
                delt = 2;
            }

            GameMenuScreen.cover1Sprite.y -= delt;
            this.cover2Sprite.y += delt;
        }
        else {
            //close the covers, then load the pending page
            final int closedDistance = GuiManager.scale(110);

            //perform final snapping logic
            if(diff <= closedDistance) {
                // The covers are shut, so the page swap happens here.
                this.clearScene();

                String pageCPrefix = "/gui/"+this.pendingPage;
                this.loadLayout(pageCPrefix, true);

                // Clearing pendingPage makes later ticks open the covers again.
                this.pendingPage = null;
                return;
            }

            int delt = (int)(delta * (diff - closedDistance + 60));
            if(delt < 2) {
                delt = 2;
            }

            GameMenuScreen.cover1Sprite.y += delt;
            this.cover2Sprite.y -= delt;

            //stabilization: snap the covers into their closed position
            if(this.cover2Sprite.y - GameMenuScreen.cover1Sprite.y < closedDistance) {
                // Snaps an overshoot back to the exact closed gap.
                GameMenuScreen.cover1Sprite.y = 0;
                this.cover2Sprite.y = closedDistance;
            }
        }
    }
}
