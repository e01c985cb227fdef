package com.obtatix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Bitmapを作成,破棄を管理するクラス
 *
 */
public class GameBitmap{
	/**
	 * Shared by all instances, so bitmapCnt counts live bitmaps from every GameBitmap, not only
	 * this one.
	 */
	private static int count;

	private final Resources resources;
	/**
	 * 生成されたBitmapを保持する
	 * 一括破棄に利用する
	 */
	private final List<Bitmap> bitmapList = new ArrayList<Bitmap>();

	public GameBitmap(Context context) {
		resources = context.getResources();
	}

	/**
	 * リソースからBitmapを生成する
	 * @param id リソースID
	 * @param width Bitmap幅
	 * @param height Bitmap高さ
	 * @param config Bitmap.Config
	 * @return Bitmap
	 */
	public Bitmap loadBitmap(int id,int width,int height,Bitmap.Config config){
		Bitmap b = Bitmap.createBitmap(width, height, config);
		Canvas c = new Canvas(b);
		Drawable d = resources.getDrawable(id);
		// The drawable is scaled to fill the whole width by height bitmap.
		d.setBounds(0, 0, width, height);
		d.draw(c);
		bitmapList.add(b);
		count++;
		return b;
	}

	public static int bitmapCnt(){
		return count;
	}

	public Bitmap createBitmap(int width, int height, Bitmap.Config config){
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		bitmapList.add(bitmap);
		count++;
		return bitmap;
	};

	public Bitmap createBitmap(Bitmap piece,int x,int y,int w,int h){
		Bitmap bitmap = Bitmap.createBitmap(piece, x, y, w, h);
		bitmapList.add(bitmap);
		count++;
		return bitmap;
	}

	/**
	 * Recycles every tracked bitmap; clearing the list makes a second call do nothing.
	 */
	public void dispose(){
		for(Bitmap b :bitmapList){
			b.recycle();
			--count;
		}
		bitmapList.clear();
	}

	public void recycle(Bitmap bitmap){
		// Null is ignored and leaves the count unchanged.
		if (bitmap != null) {
			bitmap.recycle();
			bitmapList.remove(bitmap);
			--count;
		}
	}

}
