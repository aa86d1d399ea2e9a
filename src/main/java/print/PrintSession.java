/*
 * Base for print jobs: stores the service and the printable, creates the job status with title and
 * copy count, and forwards each state change to the service. Subclasses implement run, cancel and
 * resume.
 */
package print;

public abstract class PrintSession {

    protected PrintingService service;
    protected Printable printable;
    protected JobStatus status;

    PrintSession(final PrintingService service, final Printable printable, final String title, final int copies) {

        this.service = service;
        this.printable = printable;
        this.status = new JobStatus();
        this.status.title = title;
        this.status.copies = copies;
        this.status.copiesLeft = copies;
    }

    /**
     * Returns the live status object, which the running job keeps updating.
     */
    public JobStatus getStatus() {
        return status;
    }

    /**
     * The state is stored before the service is told, so a listener that reads getStatus sees the
     * new value.
     */
    protected final void notifyState(int state, Object data) {
        this.status.state = state;
        this.service.onStateChanged(state, data);
    }

    public abstract void cancel();

    public abstract void resume();

    public abstract void run();
}
