package call;

/** A call that RaidClient.finishCall takes out of its in-flight queue; only its identity is used. */
public class RealCall {
}
