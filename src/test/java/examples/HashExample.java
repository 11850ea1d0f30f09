/*
 * Prints HashUtil.hash of a null, a string and a boolean, and a new Tracker's state before and
 * after it is given a first value and activated.
 */
package examples;

import org.apache.lib.util.HashUtil;
import org.apache.lib.util.stat.tracking.Tracker;

/** Example of org.apache.lib: HashUtil.hash and a Tracker. */
public class HashExample {
    public static void main(String[] args) {
        // The cast makes the call choose the Object overload for null.
        System.out.println("hash(null) = " + HashUtil.hash((Object) null));
        System.out.println("hash(\"tv\") = " + HashUtil.hash("tv"));
        System.out.println("hash(true) = " + HashUtil.hash(true));
        Tracker tracker = new Tracker();
        System.out.println("tracker state = " + tracker.getState());
        // setFirst is called before activate, and the second state is printed after both.
        tracker.setFirst(1.5);
        tracker.activate();
        System.out.println("tracker state after activate = " + tracker.getState());
    }
}
