package sellerio.reportdesigner.util;

/** The IDBProvider interface that processes report events.
	*/
public interface IDBProvider {
	/** implements this method to process the Event.
	  * @param re The report event 
	  * @return The report event after processing
	  * @throws Exception If exception happens during the processing
	  */
   public ReportEvent processEvent(ReportEvent re) throws Exception;
}
