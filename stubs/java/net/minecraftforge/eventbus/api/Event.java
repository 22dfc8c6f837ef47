// Stand-in for Forge's Event (host class, not rebuilt): a posted event with an optional result.
package net.minecraftforge.eventbus.api;

public class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    private Result result = Result.DEFAULT;

    public Result getResult() { return result; }
    public void setResult(Result value) { result = value; }
}
