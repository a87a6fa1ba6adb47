// Stand-in for the host (Forge): the base of every event, with its canceled flag and result.
package net.minecraftforge.eventbus.api;

public class Event {
  public enum Result {
    DENY,
    DEFAULT,
    ALLOW
  }

  private boolean canceled;
  private Result result = Result.DEFAULT;

  public boolean isCanceled() {
    return canceled;
  }

  public void setCanceled(boolean cancel) {
    if (!getClass().isAnnotationPresent(Cancelable.class)) {
      throw new UnsupportedOperationException(getClass().getName() + " is not cancelable");
    }
    canceled = cancel;
  }

  public Result getResult() {
    return result;
  }

  public void setResult(Result value) {
    result = value;
  }
}
