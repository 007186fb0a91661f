/*
 * Holds mutable cursor data: two int arrays, a point and a width and height, each behind a getter
 * and setter pair. The arrays start as null and all numbers start at 0. Setters store the array
 * reference itself, so a caller that later changes the array also changes what the getters return.
 */
package com.jaldetra.playback;

public class MouseCursor {
	
	private int[] curmask = null;
	private int[] cursor = null;
	private int pointx = 0;
	private int pointy = 0;
	private int width = 0;
	private int height = 0;
	
	public void setCurmask(int[] curmask){
		this.curmask = curmask;
	}

	public int[] getCurmask(){
		return this.curmask;
	}
	
	public void setCursor(int[] cursor){
		this.cursor = cursor;
	}

	public int[] getCursor(){
		return this.cursor;
	}
	
	public void setHeight(int height){
		this.height = height;
	}

	public int getHeight(){
		return this.height;
	}
	
	public void setWidth(int width){
		this.width = width;
	}

	public int getWidth(){
		return this.width;
	}
	
	public void setPointy(int pointy){
		this.pointy = pointy;
	}

	public int getPointy(){
		return this.pointy;
	}
	
	public void setPointx(int pointx){
		this.pointx = pointx;
	}

	public int getPointx(){
		return this.pointx;
	}
}
