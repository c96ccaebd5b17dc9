/*
 * Starts the file-system pipeline once the Spring context is refreshed: one queue is created here
 * and handed both to the listener, which fills it, and to the event processor.
 */
package com.dortedex.aam.admin.listener;

import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class LibraryFSListenerLauncher {

  private final BlockingQueue<Entry<FSEventType, EventData>> eventQueue;

  private final LibraryFSListener libraryFsListener;

  private final LibraryFSEventProcessor libraryFsEventProcessor;

  public LibraryFSListenerLauncher(LibraryFSListener libraryFsListener,
      LibraryFSEventProcessor libraryFsEventProcessor) {
    this.libraryFsListener = libraryFsListener;
    this.libraryFsEventProcessor = libraryFsEventProcessor;
    // Created with the default capacity of Integer.MAX_VALUE, so in practice add does not fail for
    // lack of room.
    this.eventQueue = new LinkedBlockingDeque<>();
  }

  @EventListener
  public void onApplicationEvent(ContextRefreshedEvent event) {
    synchronized (eventQueue) {
      log.info("Starting library file system listener thread...");
      libraryFsListener.listenToFs(eventQueue);
      log.info("Starting library file system event processor thread...");
      libraryFsEventProcessor.processQueue(eventQueue);
    }
  }

}
