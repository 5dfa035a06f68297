/*
 * Runs a loop until running is cleared. Each pass requests a desktop redraw if a visible widget in
 * GameCanvas.widgetList is disabled, sleeps 1 ms, then pops one packed long from
 * Application.eventQueue and dispatches it by type to key, pointer, activate or focus handling. A
 * zero value is skipped. Any Throwable ends the loop and goes to Application.handleFatalError.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class EventLoopThread extends Thread {

	public volatile boolean running; //exit when false

	public EventLoopThread(Object unused) {}
	
	@Override public final void start() {
		// Set before super.start so the loop's first check sees true and run does not exit at
		// once.
		running = true;
		super.start();
	}
	
	@Override public final void run() {
		try {
			for(; running; ) {
				boolean repaint = false;
				evaluate: for(int i=0,len=GameCanvas.widgetList.size; i<len; i++) {
					Widget3 widget = (Widget3)GameCanvas.widgetList.getAt(i);
					if(widget!=null
							&& widget.visible&&widget.disabled) {
						repaint = true;
						break evaluate;
					}
				}
				if(repaint) Application.desktop.requestRedraw();
				Thread.sleep(1);
				//deliver event
				long val = Application.eventQueue.pop();
				GameCanvas gameCanvas;
				if(val!=0) {
					gameCanvas = Application.desktop;
					//unwrap arguments: type in bits 16-31, argument in bits 0-15, parameter in the upper 32 bits
					int low = (int)val;
					// E.g. val 0x0000000500020041: low 0x00020041 gives type 2, arg 0x41, param 5;
					// pointer events split param into x in the high half and y in the low half.
					int eventType = low>>16,
					arg = low&0xFFFF,
					param = (int)(val>>32);
					if(eventType==1) {
						GameCanvas.forwardFocusedKey(arg, param);
					} else if(eventType==2) { //pointer event
						gameCanvas.dispatchPointerToWidget(arg, param>>16, param&0xFFFF);
					} else if(eventType==3) {
						Widget3 widget = GameCanvas.getWidget(param);
						widget.activate();
					} else if(eventType==4) {
						Widget3 widget = GameCanvas.getWidget(param);
						GameCanvas.setFocusedWidget(widget);
					}
				}
			}
		} catch(Throwable t) {
			Application.handleFatalError(t);
		}
	}
	
}
