/*
 * Publish-subscribe hub that holds one Observable per topic. subscribe creates a topic on first
 * use, and publish wraps the payload in a Message and notifies that topic's observers, but only if
 * someone has subscribed to the topic before. Observable notifies no one unless setChanged is
 * called first, which markChanged makes possible.
 */
package com.seltetec.vobilesyncapi.utilities;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Singleton that publishes events to registered observers.
 * 
 * Events are keyed by topic
 */
public final class ObserverHub {
	
	private static ObserverHub instance;
	private HashMap<String, TopicObservable> channels;
	
	private ObserverHub() {
		this.channels = new HashMap<String, TopicObservable>();
	}
	
	/**
	 * Delivered to observers as the notify argument, carrying the topic and its payload.
	 */
	public final class Message {
		public String topic;
		public Object payload;
		
		private ObserverHub hub;
		public Message() {
			this.hub = ObserverHub.this;
		}
	}
	
	final class TopicObservable extends Observable {
		private ObserverHub hub;
		TopicObservable() {
			this.hub = ObserverHub.this;
		}
		
		//Wraps protected call
		final void markChanged() {
			this.setChanged();
		}
	}
	
	public final static ObserverHub getInstance() {
		if (instance == null) {
			instance = new ObserverHub();
		} 
		
		return instance;
	}
	
	/**
	 * Register observer callback for a specific topic
	 */
	public final void subscribe(String topic, Observer obs) {
		TopicObservable o = channels.get(topic);
		if (o == null) {
			o = new TopicObservable(); 
			channels.put(topic, o);
		}
		
		o.addObserver(obs);
	}
	
	/**
	 * Unregister observer callback
	 */
	public final void unsubscribe(String topic, Observer obs) {
		TopicObservable o = channels.get(topic);
		// Unknown topics are ignored, and topics left empty stay in the map.
		if (o != null) o.deleteObserver(obs);
	}
	
	public final void publish(String topic, Object message) {
		TopicObservable o = channels.get(topic);
		// A message published to a topic nobody has subscribed to is dropped.
		if (o == null) {
			return;
		}
		
		o.markChanged();
		Message m = new Message();
		m.topic = topic;
		m.payload = message;
		o.notifyObservers(m);
	}
}
