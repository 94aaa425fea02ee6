package unnamed;

/**
 * Adds one contact and reports through PendingContactQueue.threadResult: 2 when addContact returns
 * 2, and 1 for any other result.
 */
class ContactInsertTask implements Runnable{
	private final String number;
	private final String displayName;
	private final String notif_alert;
	private final String notif_title;
	private final Object lock;
	
	ContactInsertTask(String number, String displayName, String notif_alert, String notif_title, Object lock){
		this.number = number;
		this.displayName = displayName;
		this.notif_alert = notif_alert;
		this.notif_title = notif_title;
		this.lock = lock;
	}
	
	@Override
	public void run(){
		int result = ContactsManager.addContact(PendingContactQueue.context, this.number, this.displayName, true, true, false, this.notif_alert, this.notif_title);
		// Written under the same lock object the draining loop takes before it reads the outcome.
		synchronized(this.lock){
			PendingContactQueue.threadResult = (result == 2) ? 2 : 1;
			this.lock.notifyAll();
		}
	}
}
