/*
 * Watches every library root directory and all its subdirectories with a WatchService and turns
 * raw file-system events into typed entries on a shared queue. listenToFs runs the blocking loop
 * and registers directories through traversalDirectories. It keeps keyMap in step as directories
 * appear, vanish or are renamed. The process methods resolve each event's relative name against
 * the watched directory and choose the event type. isRunning lets only one loop run at a time, and
 * closeWatchService stops the loop by closing the service and waiting for that flag to clear.
 */
package com.dortedex.aam.admin.listener;

import com.dortedex.aam.admin.db.model.sub.AamLibrary;
import com.dortedex.aam.admin.orm.dao.AamLibraryDao;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class LibraryFSListener {

  private final AamLibraryDao aamLibraryDao;

  /**
   * Maps each watch key to the directory it was registered for. Event contexts are names relative
   * to that directory, so this map is what turns them into full paths. Its values also tell
   * whether a deleted path was a watched directory.
   */
  private final Map<WatchKey, Path> keyMap;

  /**
   * Set when listenToFs starts a loop, cleared in its finally block, and polled by
   * closeWatchService.
   */
  private final AtomicBoolean isRunning;

  /**
   * Created anew by each listenToFs run and closed when that run ends; registerDir registers
   * directories against it, so it must exist before any directory is registered.
   */
  private WatchService watchService = null;

  @Autowired
  public LibraryFSListener(AamLibraryDao aamLibraryDao) {
    this.aamLibraryDao = aamLibraryDao;
    this.keyMap = new HashMap<>();
    this.isRunning = new AtomicBoolean(false);
  }

  /**
   * Runs on a Spring async executor when called through the bean proxy, and getAndSet makes a
   * second call while a loop is active return at once. take blocks until a key is signalled and
   * never yields null, so the loop ends only by interruption, an I/O failure or the service being
   * closed. The finally block then closes the service, empties keyMap and clears isRunning, so a
   * later call can start again.
   */
  @Async
  public void listenToFs(BlockingQueue<Entry<FSEventType, EventData>> eventQueue) {
    if (isRunning.getAndSet(true)) {
      return;
    }
    try {
      watchService = FileSystems.getDefault().newWatchService();
      traversalDirectories(null);
      WatchKey key;
      while ((key = watchService.take()) != null) {
        // A key with no mapped directory cannot resolve its events, so it is skipped without
        // polling or resetting it.
        Path dir = keyMap.get(key);
        if (dir == null) {
          log.error("Key not recognized!!");
          continue;
        }
        // A short pause lets both events of a rename reach the key before the batch is taken.
        Thread.sleep(100);
        List<WatchEvent<?>> events = key.pollEvents();
        // a delete followed by a create in one batch is treated as a rename
        if (events.size() == 2 && events.get(0).kind().equals(StandardWatchEventKinds.ENTRY_DELETE)
            && events.get(1).kind().equals(StandardWatchEventKinds.ENTRY_CREATE)) {
          // Example: renaming old to new inside a watched directory arrives on that directory's
          // key as DELETE old then CREATE new and yields one rename. Any other mix, such as three
          // events or CREATE before DELETE, falls to the per-event loop below.
          processRenameEvent(dir, (Path) events.get(0).context(), (Path) events.get(1).context(),
              eventQueue);
        } else {
          for (WatchEvent<?> event : events) {
            log.info(
                MessageFormat.format("Event kind: {0}. File affected: {1}.", event.kind(),
                    event.context()));
            Kind<?> kind = event.kind();
            if (StandardWatchEventKinds.ENTRY_CREATE.equals(kind)) {
              processCreateEvent(dir, (Path) event.context(), eventQueue);
            } else if (StandardWatchEventKinds.ENTRY_MODIFY.equals(kind)) {
              processModifyEvent(dir, (Path) event.context(), eventQueue);
            } else if (StandardWatchEventKinds.ENTRY_DELETE.equals(kind)) {
              processDeleteEvent(dir, (Path) event.context(), eventQueue);
            } else if (StandardWatchEventKinds.OVERFLOW.equals(kind)) {
              log.error("Event overflow!! Missing data about FS changes.");
            }
          }
        }
        // Reset returns the key to the ready state so further events on this directory are
        // delivered; without it the directory would go silent after its first batch.
        key.reset();
      }
    } catch (InterruptedException e) {
      log.error("Ending library file system listener thread...");
      // Re-asserting the interrupt flag keeps the interruption visible to the executor that owns
      // this thread.
      Thread.currentThread().interrupt();
    } catch (IOException e) {
      log.error("Exception occured!!", e);
    } catch (ClosedWatchServiceException e) {
      // Thrown from take when closeWatchService closes the service, which is how the loop is
      // stopped from outside.
      log.error("Watch service closed.");
    } finally {
      try {
        if (watchService != null) {
          watchService.close();
        }
      } catch (IOException e) {
        log.error("Failed to close WatchService.", e);
      }
      keyMap.clear();
      isRunning.set(false);
    }
  }

  /**
   * Watches dir itself only, not its children; traversalDirectories calls this for every directory
   * in a tree. Registering an already watched directory returns its existing key, so the map entry
   * is simply overwritten.
   */
  private void registerDir(Path dir) throws IOException {
    WatchKey key = dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
    keyMap.put(key, dir);
  }

  /**
   * Cancelling stops further events for the key, and removing it from keyMap keeps later delete
   * and rename handling from matching it again.
   */
  private void unregisterWatchKey(WatchKey key) {
    key.cancel();
    keyMap.remove(key);
  }

  /**
   * Re-walks all library roots from the database and registers each directory with the current
   * watch service.
   */
  public void registerLibraryDirs() throws IOException {
    traversalDirectories(null);
  }

  /**
   * With a path, registers that directory and everything below it; with null, walks the root path
   * of each library returned by the DAO. A directory that cannot be opened is logged and its
   * subtree skipped, but an IOException thrown by registerDir ends the whole walk, including any
   * libraries not yet visited.
   */
  private void traversalDirectories(Path path) throws IOException {
    SimpleFileVisitor<Path> registerVisitor = new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
          throws IOException {
        registerDir(dir);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(Path file, IOException e) {
        log.error(MessageFormat.format("Failed to add directory {0} to watch list.", file), e);
        return FileVisitResult.SKIP_SUBTREE;
      }
    };
    if (path != null) {
      Files.walkFileTree(path, registerVisitor);
    } else {
      List<AamLibrary> aamLibraryList = aamLibraryDao.findAll();
      for (AamLibrary library : aamLibraryList) {
        Path parentPath = Path.of(library.getRootpath());
        Files.walkFileTree(parentPath, registerVisitor);
      }
    }
  }

  /**
   * A deleted path that appears as a value in keyMap was a watched directory, so every key whose
   * path lies under it is cancelled and DELETE_DIR is queued; anything else is queued as DELETE.
   * Path.startsWith compares whole name elements, so deleting /lib/a cancels /lib/a and /lib/a/b
   * but not /lib/ab.
   */
  private void processDeleteEvent(Path dir, Path path,
      BlockingQueue<Entry<FSEventType, EventData>> eventQueue) {
    Path child = dir.resolve(path);
    EventData eventData = new EventData(System.currentTimeMillis(), List.of(child));
    if (keyMap.containsValue(child)) {
      List<WatchKey> keys = keyMap.entrySet().stream()
          .filter(watchKeyPathEntry -> watchKeyPathEntry.getValue().startsWith(child))
          .map(Entry::getKey).toList();
      keys.forEach(this::unregisterWatchKey);
      eventQueue.add(new SimpleEntry<>(FSEventType.DELETE_DIR, eventData));
    } else {
      eventQueue.add(new SimpleEntry<>(FSEventType.DELETE, eventData));
    }
  }

  /**
   * Only a new directory is handled: its tree is registered so that entries added inside it are
   * watched, then CREATE_DIR is queued. A created plain file queues nothing here. If registration
   * fails, no event is queued.
   */
  private void processCreateEvent(Path dir, Path path,
      BlockingQueue<Entry<FSEventType, EventData>> eventQueue) {
    Path child = dir.resolve(path);
    if (Files.isDirectory(child)) {
      try {
        traversalDirectories(child);
        eventQueue.add(new SimpleEntry<>(FSEventType.CREATE_DIR,
            new EventData(System.currentTimeMillis(), List.of(child))));
      } catch (IOException e) {
        log.error(MessageFormat.format("Failed to add directory {0} to watch list.", child));
      }
    }
  }

  private void processModifyEvent(Path dir, Path path,
      BlockingQueue<Entry<FSEventType, EventData>> eventQueue) {
    Path child = dir.resolve(path);
    // Modify events on directories are dropped; only non-directory paths produce MODIFY.
    if (!Files.isDirectory(child)) {
      eventQueue.add(new SimpleEntry<>(FSEventType.MODIFY,
          new EventData(System.currentTimeMillis(), List.of(child))));
    }
  }

  /**
   * Both names are relative to the same watched directory. For a file, RENAME is queued with the
   * old and new paths in that order. For a directory, the keys under the old path are cancelled
   * and the new tree is registered. RENAME_DIR is queued even if that registration failed. If the
   * new path no longer exists when checked, isDirectory is false and the file branch is taken.
   */
  private void processRenameEvent(Path rootPath, Path oldPath, Path newPath,
      BlockingQueue<Entry<FSEventType, EventData>> eventQueue) {
    Path child1 = rootPath.resolve(oldPath);
    Path child2 = rootPath.resolve(newPath);
    if (!Files.isDirectory(child2)) {
      eventQueue.add(new SimpleEntry<>(FSEventType.RENAME,
          new EventData(System.currentTimeMillis(), List.of(child1, child2))));
    } else {
      List<WatchKey> keys = keyMap.entrySet().stream()
          .filter(watchKeyPathEntry -> watchKeyPathEntry.getValue().startsWith(child1))
          .map(Entry::getKey).toList();
      keys.forEach(this::unregisterWatchKey);
      try {
        traversalDirectories(child2);
      } catch (IOException ex) {
        log.error(MessageFormat.format("Failed to add directory {0} to watch list.", child2));
      }
      eventQueue.add(new SimpleEntry<>(FSEventType.RENAME_DIR,
          new EventData(System.currentTimeMillis(), List.of(child1, child2))));
    }
  }

  public void closeWatchService() throws IOException, InterruptedException {
    // Retries every 10 ms, with maxTries set to 5.
    closeWatchService(10, 5);
  }

  /**
   * The loop runs maxTries + 1 times, so the defaults close up to 6 times and wait about 60 ms in
   * all. Closing an already closed service has no effect, so each pass just waits for the
   * listener's finally block to clear isRunning. The method returns as soon as the flag is clear,
   * returns without error if it never clears, and returns at once when no service has been
   * created.
   */
  public void closeWatchService(int msTryDelay, int maxTries) throws IOException, InterruptedException {
    if (watchService != null) {
      for (int tryNumber = 0; tryNumber <= maxTries; tryNumber++) {
        watchService.close();
        Thread.sleep(msTryDelay);
        if (!isRunning.get()) {
          return;
        }
      }
    }
  }

}
