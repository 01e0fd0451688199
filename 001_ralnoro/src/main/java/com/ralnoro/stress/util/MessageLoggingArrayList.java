package com.ralnoro.stress.util;

import com.ralnoro.stress.nls.I18NMessage;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * Utility based on ArrayList that also converts any NLS messages into a regular message to the log file as error entries. 
 *  
 */
public class MessageLoggingArrayList<E> extends ArrayList<E>
{
	// Ignore field not used warning, this is the standard approach
	@SuppressWarnings("unused")
	private static final long serialVersionUID = 7476343263781070577L;
	/**
	 * Messages are logged at error level when they are added, not when they are read, so every add
	 * path below must call logIfI18NMessage.
	 */
	private static final Log log              = LogFactory.getLog(MessageLoggingArrayList.class);
	
	public MessageLoggingArrayList(int initialCapacity)
	{
		super(initialCapacity);
	}
	
	public MessageLoggingArrayList()
	{
		super();
	}
	
	public MessageLoggingArrayList(Collection<? extends E> c)
	{
		super(c);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean add(E e)
	{
		logIfI18NMessage(e);
		return super.add(e);
	}
	
	/** {@inheritDoc} */
	@Override
	public void add(int index, E e)
	{
		logIfI18NMessage(e);
		super.add(index, e);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean addAll(Collection<? extends E> c)
	{
		// The null check only guards the logging loop; super.addAll still throws
		// NullPointerException for a null collection.
		if(c != null && !c.isEmpty()){
			for(E e : c)
			{
				logIfI18NMessage(e);
			}
		}
		return super.addAll(c);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean addAll(int index, Collection<? extends E> c)
	{
		if(c != null && !c.isEmpty()){
			for(E e : c)
			{
				logIfI18NMessage(e);
			}
		}
		return super.addAll(index, c);
	}
	
	/**
	 * Elements that are not I18NMessage, null among them, are stored without logging.
	 */
	private void logIfI18NMessage(E e)
	{
		if(e instanceof I18NMessage)
		{
			I18NMessage message = (I18NMessage)e;
			log.error(message.getMessage());
		}
	}
}
