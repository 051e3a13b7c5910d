/*
 * Holds one notification's content and fire time and converts it between three forms. Intent
 * extras (GenerateFromIntent and toBundle) carry it in alarm broadcasts. A compact JSON string
 * with short keys (toJSONString and the String constructor) is the saved form. A map with long
 * keys (the Map constructor and getOriginalMap) is the third form. The id is always derived from
 * fireTime in whole seconds, so it serves as the same key in every form.
 */
package com.belbeza.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.belbeza.utils.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Notification
{
    private final String alertBody;
    private final String alertTitle;
    private String alertAction;
    private long fireTime;
    private String largeImage = "";
    /**
     * Declared as Object because the JSON and map paths can hold any parsed value, while the
     * intent path holds a String; getUserInfo and toBundle both call toString on it.
     */
    private final Object userInfo;
    private int color;
    private String bundle;

    public Notification(String title, String message, long time, String userInfo, String bundle)
    {
        this.alertTitle = title;
        this.alertBody = message;
        this.fireTime = time;
        this.userInfo = userInfo;
        this.bundle = bundle;
    }

    /**
     * Reads the short-key JSON written by toJSONString; bundle, image and color are not part of
     * that format and keep their defaults (null, "" and 0).
     */
    public Notification(String dataString)
    {
        Map<String, Object> data = (Map<String, Object>) JSON.parse(dataString);
        
        // The value under "f" must be a Long for this cast to unbox.
        this.fireTime = (long) data.get("f");
        this.userInfo = data.get("u");
        this.alertBody = (String) data.get("ab");
        this.alertAction = (String) data.get("aa");
        this.alertTitle = (String) data.get("at");
    }
    
    public Notification(Map<String, Object> data)
    {
    	// "fireDate" must hold a java.util.Date here; its milliseconds become fireTime.
    	this.fireTime = ((Date)data.get("fireDate")).getTime();
        this.userInfo = data.get("userInfo");
        this.alertBody = (String) data.get("alertBody");
        this.alertAction = (String) data.get("alertAction");
        this.alertTitle = (String) data.get("alertTitle");
        this.largeImage = (String) data.get("image");
    }

    public static Notification GenerateFromIntent(Intent intent)
    {
        // The "id" extra is in seconds, so multiplying by 1000L restores milliseconds in long
        // arithmetic: id 1700000000 gives fireTime 1700000000000, and getId returns 1700000000
        // again.
        Notification wrapper = new Notification(intent.getStringExtra("title"), intent.getStringExtra("message"),
                intent.getIntExtra("id", 0) * 1000L, intent.getStringExtra("userInfo"), intent.getStringExtra("bundle"));
        
        String bigImage = intent.getStringExtra("largeImage");
        // Image and color are exclusive: a non-empty image wins, and a color is used only when
        // nonzero. toBundle applies the same rule.
        if (bigImage != null && bigImage.length() > 0)
        {
        	wrapper.setLargeImage(bigImage);
        }
        else if (intent.getIntExtra("color", 0) != 0)
		{
        	wrapper.setColor(intent.getIntExtra("color", 0));
		}
        
        return wrapper;
    }

    public Bundle toBundle()
    {

        Bundle b = new Bundle();

        b.putString("title", alertTitle);
        b.putString("message", alertBody);
        b.putString("userInfo", userInfo.toString());
        // Written in seconds, the inverse of the multiplication in GenerateFromIntent.
        b.putInt("id", getId());
        b.putString("bundle", bundle);
        if (largeImage != null && largeImage.length() > 0)
		{
        	b.putString("largeImage", largeImage);
		}
        else if (color != 0)
		{
        	b.putInt("color", color);
		}

        return b;
    }

    public String getUserInfo(){
        return this.userInfo.toString();
    }
    
    public int getId()
    {
        // Milliseconds are truncated to whole seconds, so fireTime 1999 gives 1. Two notifications
        // in the same second share an id, and that id is also the PendingIntent request code and
        // the preference key.
        return (int) (fireTime / 1000);
    }

    public String getAlertBody()
    {
        return alertBody;
    }

    public String getAlertAction()
    {
        return alertAction;
    }

    public String getAlertTitle()
    {
        return alertTitle;
    }

    public String getBundle()
    {
        return bundle;
    }
    
    public String getLargeImage()
    {
    	return largeImage;
    }
    public int getColor()
	{
		return color;
	}
    
    public void setLargeImage(String largeImage)
    {
    	this.largeImage = largeImage;
    }
	public void setColor(int color)
	{
		this.color = color;
	}
	    
	/**
	 * Uses the short keys the String constructor reads. Null fields are omitted, and "id" is
	 * written only when nonzero, although the constructor derives the id from "f" anyway.
	 */
	public String toJSONString()
    {
        Map<String, Object> data = new HashMap<String, Object>();
        
        data.put("f", fireTime);
        if (userInfo != null)
        {
        	data.put("u", userInfo);
        }
        if (this.alertBody != null)
        {
        	data.put("ab", this.alertBody);
        }
        if (this.alertAction != null)
        {
        	data.put("aa", this.alertAction);
        }
        if (this.alertTitle != null)
        {
        	data.put("at", this.alertTitle);
        }
        if (this.getId() != 0)
        {
        	data.put("id", this.getId());
        }
        
        return JSON.stringify(data);
    }
    
    /**
     * Same content as toJSONString under long key names, with "fireDate" holding the long
     * milliseconds value rather than a Date.
     */
    public Map<String, Object> getOriginalMap(){
        Map<String, Object> originalMap = new HashMap<String, Object>();
        originalMap.put("fireDate", fireTime);
        if (userInfo != null)
        {
            originalMap.put("userInfo", userInfo);
        }
        if (alertBody != null)
        {
            originalMap.put("alertBody", alertBody);
        }
        if (alertAction != null)
        {
            originalMap.put("alertAction", alertAction);
        }
        if (alertTitle != null)
        {
            originalMap.put("alertTitle", alertTitle);
        }
        if (getId() != 0)
        {
            originalMap.put("id", getId());
        }
        return originalMap;
    }
    
    /**
     * Serializes the same map that getOriginalMap returns.
     */
    public String stringifyOriginal(){
        Map<String, Object> originalMap = new HashMap<String, Object>();
        originalMap.put("fireDate", fireTime);
        if (userInfo != null)
        {
            originalMap.put("userInfo", userInfo);
        }
        if (this.alertBody != null)
        {
            originalMap.put("alertBody", this.alertBody);
        }
        if (this.alertAction != null)
        {
            originalMap.put("alertAction", this.alertAction);
        }
        if (this.alertTitle != null)
        {
            originalMap.put("alertTitle", this.alertTitle);
        }
        if (this.getId() != 0)
        {
            originalMap.put("id", this.getId());
        }
        
        return JSON.stringify(originalMap);
    }
    
}
