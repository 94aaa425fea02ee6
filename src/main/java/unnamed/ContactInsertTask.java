/*
 * Worker that PendingContactQueue.run starts to add one queued contact. It reports through the
 * shared threadResult: 2 when addContact returns 2, and 1 for any other result.
 */
package unnamed;

class ContactInsertTask implements Runnable{
	private final String number;
	private final String rowId;
	private final String notif_title;
	private final String notif_alert;
	private final Object lock;
	
	ContactInsertTask(String number, String rowId, String notif_title, String notif_alert, Object lock){
		this.number = number;
		this.rowId = rowId;
		this.notif_title = notif_title;
		this.notif_alert = notif_alert;
		this.lock = lock;
	}
	
	@Override
	public void run(){
		int result = ContactsManager.addContact(PendingContactQueue.context, this.number, this.rowId, true, true, false, this.notif_title, this.notif_alert);
		// The result is set and notified under the waiter's lock, so the drain loop, which waits
		// while threadResult is 0, cannot miss the wakeup.
		synchronized(this.lock){
			PendingContactQueue.threadResult = (result == 2) ? 2 : 1;
			this.lock.notifyAll();
		}
	}
}
