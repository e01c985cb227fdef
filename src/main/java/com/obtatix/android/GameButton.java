package com.obtatix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.obtatix.android.TouchListner.Event;
import com.obtatix.android.TouchListner.GameTouchListner;

public class GameButton implements GameTouchListner{

	public interface OnPushedListner{
		void onPushed(GameButton button);
	}

	/**
	 * タッチする領域を広げる為のマージン
	 */
	private static final int MARGIN = 5;
	protected int x;
	protected int y;
	protected int w;
	protected int h;
	protected volatile boolean isSelected;
	protected boolean isDisabled;
	protected boolean isPushed;
	/**
	 * 押下状態判別に使用
	 * 押されている判定が出た場合UPが来るまでtrue
	 */
	private boolean isCatched;

	private Bitmap[] bitmap;
	private OnPushedListner listner;

	public GameButton(int w,int h){
		this.w = w;
		this.h = h;
	}

	public GameButton(int x,int y,int w,int h){
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	/**
	 * bitmap[0] is the normal image and sets the size; bitmap[1] is shown while pushed.
	 */
	public GameButton(Bitmap bitmap[]){
		this.bitmap = bitmap;
		this.w = bitmap[0].getWidth();
		this.h = bitmap[0].getHeight();
	}

	public GameButton(Bitmap bitmap[],int x,int y){
		this.bitmap = bitmap;
		this.x = x;
		this.y = y;
		this.w = bitmap[0].getWidth();
		this.h = bitmap[0].getHeight();
	}

	public void setPosition(int x,int y) {
		this.x = x;
		this.y = y;
	}

	public void setOnPushedListner(OnPushedListner listner) {
		this.listner = listner;
	}

	public void reset() {
		isCatched = false;
		isPushed = false;
		isSelected = false;
	}

	public void setEnabled(boolean flag) {
		isDisabled = !flag;
	}

	public boolean isPushed() {
		return isPushed;
	}

	public Rect getRect(){
		return new Rect(x, y, x + w, y + h);
	}

	@Override
	public boolean onTouch(Event event,int x, int y) {
		// The hit area reaches MARGIN past each edge: a button at x 100 with w 40 accepts x from
		// 95 to 144.
		boolean isInside =
				(x >= this.x - MARGIN &&
				x < this.x + w + MARGIN &&
				y >= this.y - MARGIN &&
				y < this.y + h + MARGIN);
		switch (event) {
		case UP:
			// UP completes a press caught by DOWN wherever it is released: selection toggles and
			// the listener fires.
			if(!isCatched)
				return false;
			isCatched = false;
			isPushed = false;
			isSelected = !isSelected;
			stateChanged();
			return true;
		case DOWN:
			// Only DOWN inside an enabled button starts a press; other events are ignored until
			// one does.
			if(isInside && !isDisabled){
				isCatched = true;
				isPushed = true;
				return true;
			}
			return false;
		default:
			// Moves and other events are consumed while a press is in progress.
			if(!isCatched)
				return false;
			return true;
		}
	}

	protected void stateChanged(){
		if(listner != null)
			listner.onPushed(this);
	}

	public void doDraw( Canvas c){
		draw(c, isPushed);
	};

	/**
	 * Needs a bitmap array of two images; buttons built from a width and height need draw
	 * overridden.
	 */
	protected void draw( Canvas c, boolean isPushed){
		c.drawBitmap(bitmap[isPushed ? 1 : 0],x,y,null);
	}

}
