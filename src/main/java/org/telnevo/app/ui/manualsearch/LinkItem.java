/*
 * Pairs a WebLink with observable content type and size values, delegating the address to the
 * link.
 */
package org.telnevo.app.ui.manualsearch;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.telnevo.lib.linkfetcher.WebLink;

public final class LinkItem {

	/**
	 * May be null; getAddress then returns null and setAddress creates an empty WebLink before
	 * storing the value.
	 */
	private WebLink webLink;
	
	/**
	 * Held in JavaFX properties so observers can bind through the Property accessors; size starts
	 * at 0, content type at null.
	 */
	private final StringProperty contentType = new SimpleStringProperty();
	private final LongProperty size = new SimpleLongProperty();
	
	public LinkItem(WebLink webLink)
	{
		this.webLink = webLink;
	}
	
	public String getAddress() {
		
		return getWebLink() == null ? null : getWebLink().getAddress();
	}
	
	public void setAddress(String value) {
		
		if(getWebLink() == null){
			
			setWebLink(new WebLink());
		}
		
		getWebLink().setAddress(value);
	}
	
	public Long getSize() {
		
		return size.get();
	}

	/**
	 * The Long is unboxed into the property, so passing null throws NullPointerException.
	 */
	public void setSize(Long value)
	{
		size.set(value);
	}
	
	public LongProperty sizeProperty()
	{
		return size;
	}
	
	public String getContentType()
	{
		return contentType.get();
	}
	
	public void setContentType(String value)
	{
		contentType.set(value);
	}
	
	public StringProperty contentTypeProperty()
	{
		return contentType;
	}
	
	public WebLink getWebLink() {
		
		return webLink;
	}
	
	public void setWebLink(WebLink value) {
		
		this.webLink = value;
	}
}
