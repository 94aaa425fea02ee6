package unnamed;

import android.content.Context;
import android.util.Base64;

import com.telnono.backend.services.BackendMainService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Persistent queue of contacts waiting to be added to the address book. It is stored in
 * preferences under one key and drained by a repeating timer task. All queue access goes through
 * lock.
 */
public class PendingContactQueue extends TimerTask{
	static Context context = null;
	private static Queue<String> queue = null;
	private static Timer timer = null;
	private static final Object lock = new Object();
	static int threadResult = 0; // 0 - not yet done, 1 - success, 2 - insert failed, retry later.

	/**
	 * Resolves a context, loads the queue and writes it straight back, then schedules the drain.
	 * If any step fails, no timer is started.
	 */
	public static void start(Context ctx){
		if(ctx == null) { // If we weren't provided with a context, get the currently active one from the BackendMainService, if possible.
			ctx = BackendMainService.getActiveContext();
			if(ctx == null)
				return;  // If we weren't provided with a context and we can't get one from BackendMainService, this method won't (that is, can't) work.
		}
		
		PendingContactQueue.context = ctx;
		if(loadQueue(false)){
			// The queue was loaded (from local cache if necessary). Save it, to make sure it's in local cache.
			if(saveQueue()){
				// The queue was saved in local cache. Now we can start the TimerTask.
				// The timer will do the following:
				// On each cycle, dequeue a contact and try to add it to address book. If the insert fails, put the contact back in the queue and stop.
			
				timer = new Timer();
				// First run after 15 minutes, then every 15 minutes (15*60*1000 = 900000 ms).
				timer.schedule(new PendingContactQueue(), 15*60*1000, 15*60*1000);
			}
		}
	}
	
	/**
	 * Cancels the drain timer. Calling it again, or before start, does nothing.
	 */
	public static void stop(){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Each entry is one string with fields joined by "###". run reads four fields, so callers pass
	 * the row id with the title and alert already appended, as the retry in run does.
	 */
	public static void enqueue(String number, String details){
		synchronized(lock){
			// true keeps the in-memory queue when one exists and reads preferences only when none
			// is loaded.
			loadQueue(true);
			if(queue == null)
				return; // No queue could be read.
			// String.valueOf turns a null number into the text "null".
			queue.add(new StringBuilder(String.valueOf(number)).append("###").append(details).toString());
			// Persisted after every add so the entry outlives the process.
			saveQueue();
		}
	}
	
	@Override
	public void run(){
		boolean queueNotEmpty = false;
		if(context != null){
			synchronized(lock){
				threadResult = 0;
				Object threadLock = new Object();
				
				loadQueue(true); // load the queue, reusing the in-memory one if present
				if(queue == null)
					return; // No queue could be read.
	
				boolean networkError = false;

				while(true){
					if(queue.isEmpty() || networkError)
						break;
					String dequeueNumber = queue.remove();
					String[] fields = dequeueNumber.split("###");
					String number = fields[0];
					String rowId = fields[1];
					// "EMPTY" marks an absent alert or title, since the joined string cannot carry
					// null.
					String notif_title = fields[2].equals("EMPTY") ? null : fields[2];
					String notif_alert = fields[3].equals("EMPTY") ? null : fields[3];

					if(number == null && rowId == null){
						queueNotEmpty = true;
						continue;
					}
					ContactInsertTask insertTask = new ContactInsertTask(number, rowId, notif_title, notif_alert, threadLock);
					new Thread(insertTask).start();
					// Waits on threadLock until the worker sets threadResult to 1 or 2.
					synchronized(threadLock){
						while(threadResult == 0){
							try{ threadLock.wait(); }catch(InterruptedException e){ }
						}
						if(threadResult == 2){ // Insert failed
							// Put the contact back in the queue.
							enqueue(number, new StringBuilder(rowId).append("###").append(notif_title == null ? "EMPTY" : notif_title).append("###").append(notif_alert == null ? "EMPTY" : notif_alert).toString());
							// Ends the loop, so the remaining entries wait for the next timer
							// cycle.
							networkError = true;
						}
						
						// Reset so the next entry waits for a fresh result.
						threadResult = 0;
					}
					queueNotEmpty = true;
				} // End of while
					
				// Written back only if at least one entry was taken out; an empty queue leaves
				// preferences untouched.
				if(queueNotEmpty)
					saveQueue();
			} // End of sync
		}
	}

	/**
	 * With nocache false it always rereads preferences, replacing the in-memory queue. A missing
	 * or empty stored value gives a new empty queue. It returns false without a context or when
	 * the stored bytes cannot be read back, leaving the queue as it was.
	 */
	@SuppressWarnings("unchecked")
	private static boolean loadQueue(boolean nocache){
		Context ctx = context;
		if(ctx == null) {
			ctx = BackendMainService.getActiveContext();
			if(ctx == null)
				return false;  // Without a context, a lot of the methods below won't work, and we can't define a meaningful return value.
		}
		
		synchronized(lock){
			if(!nocache || lock == null || queue == null){
				String obj = PrefsStore.get(ctx, "user_contacts_insert_queue", "");
				if(obj != null && !obj.equals("")){
					try{
					     // The stored value is a Base64 string (default flags) of a
					     // Java-serialized LinkedList.
					     byte[] buf = Base64.decode(obj, Base64.DEFAULT);
					     ByteArrayInputStream bais = new ByteArrayInputStream(buf);
					     ObjectInputStream ois = new ObjectInputStream(bais);
					     queue = (LinkedList<String>) ois.readObject();
					     ois.close();
					     bais.close();
					  }catch(IOException ioe){
						  ioe.printStackTrace();
						  return false;
					  }catch(ClassNotFoundException cnfe){
						  cnfe.printStackTrace();
						  return false;
					  }
					if(queue == null)
						queue = new LinkedList<String>();
				}else
					queue = new LinkedList<String>();
			}
			return true;
		} // End of sync
	}
	
	/**
	 * Serializes the whole queue and stores it as Base64 under the key loadQueue reads. Returns
	 * false without a context or on an I/O failure.
	 */
	@SuppressWarnings("unchecked")
	private static boolean saveQueue(){
		Context ctx = context;
		if(ctx == null) {
			ctx = BackendMainService.getActiveContext();
			if(ctx == null)
				return false;  // Without a context, a lot of the methods below won't work, and we can't define a meaningful return value.
		}
		
		if(lock == null)
			return false;
		
		synchronized(lock){
			try{
			     ByteArrayOutputStream baos = new ByteArrayOutputStream();
			     ObjectOutputStream oos = new ObjectOutputStream(baos);

			     oos.writeObject(queue);
			     oos.close();
			     baos.close();
			     PrefsStore.put(ctx, "user_contacts_insert_queue", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
			  }catch(IOException ioe){
				  ioe.printStackTrace();
				  return false;
			  }
			return true;
		} // End of sync
	}
}
