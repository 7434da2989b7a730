/*
 * Holds one scenario's image resource, name, file name and type, plus unlock and pending flags
 * that start false and are changed through setters.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

public class Scenario 
{
	/**
	 * Holds -1 until the constructor stores the given image id.
	 */
	private int image_id = -1; 
	private String type = ""; 
	private String name = ""; 
	private String filename = ""; 
	private String productID = ""; 
	
	private boolean unlock = false; 
	private boolean pending = false; 
	public Scenario(int image, String name, String filename, String type)
	{
		this.name = name;
		this.filename = filename;
		this.type = type;
		this.image_id = image;
		// The product ID is derived from the file name: a file name of "food" gives
		// "android.test.food".
		productID = "android.test."+filename;
		unlock = false; 
		pending = false; 
	}
	
	public int getImage()
	{
		return image_id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getFileName()
	{
		return filename;
	}
	
	public String getProductID()
	{
		return productID;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setUnlock(boolean unlock)
	{
		this.unlock = unlock;
	}
	public boolean getUnlock()
	{
		return unlock;
	}
	
	public void setPending(boolean pending)
	{
		this.pending = pending;
	}
	public boolean getPending()
	{
		return pending;
	}
	
	
}
