/*
 * Builds one chat message by reading a GameContext in a fixed order: speaker, subtitle, image
 * count and images, label, then reply count and replies. Getters return the parsed fields, and
 * clear() drops every reference.
 */
package com.game.VGirl3;

import javax.microedition.lcdui.Image;

import com.al.game.events.GameContext;

public class ChatMessage
{
	private String speakerName = null;
	private String subtitle = null;
	private Image[] images = null;
	private String label;
	private GameContext[] replies; // Any replies that follow this message
	private String[] replyTexts; // Strings for each reply
	
	public ChatMessage(GameContext ctx)
	{
		speakerName = ctx.readString();
		
		subtitle = ctx.readString();
		if(subtitle.equals("null")) // "null" means no subtitle
			subtitle = null;

		// If the count is zero or negative, images stays null, so getImages() can return null.
		int imageCount = ctx.readInt();
		
		if(imageCount > 0)
		{
			images = new Image[imageCount];
			for(int i = 0; i < imageCount; i++)
			{
				// Each image is its own nested context holding encoded bytes. A decode failure
				// aborts the constructor.
				byte[] data = ctx.readContext().getData();
				images[i] = Image.createImage(data, 0, data.length);
			}
		}

		label = ctx.readString();
		if (label.equals("null")) // "null" means no label
			label = null;

		int replyCount = ctx.readInt();
		if (replyCount > 0)
		{
			replies = new GameContext[replyCount];
			replyTexts = new String[replyCount];
			
			// Each reply is a text followed by its context, so replyTexts[i] labels replies[i].
			// Both stay null when replyCount is not positive.
			for(int i = 0; i < replyCount; i++)
			{
				replyTexts[i] = ctx.readString();
				replies[i] = ctx.readContext();
			}
		}
	}
	
	public String getSpeakerName()
	{
		return speakerName;
	}
	public Image[] getImages()
	{
		return images;
	}
	public String getLabel()
	{
		return label;
	}
	public String getSubtitle()
	{
		return subtitle;
	}
	
	public GameContext[] getReplies()
	{
		return replies;
	}
	public String[] getReplyTexts()
	{
		return replyTexts;
	}
	
	/**
	 * Nulls the array elements and the fields, so later getter calls return null.
	 */
	public void clear()
	{
		speakerName = null;
		subtitle = null;
		if(images != null)
			for(int n = 0; n < images.length; n++)
				images[n] = null;
		images = null;
		label = null;
		if(replies != null)
			for(int n = 0; n < replies.length; n++)
				replies[n] = null;
		replies = null;
		if(replyTexts != null)
			for(int n = 0; n < replyTexts.length; n++)
				replyTexts[n] = null;
		replyTexts = null;
	}
}
