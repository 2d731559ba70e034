/*
 * Builds a Firebase ComponentRuntime by hand from the app Context, two library-version components
 * and LibraryUserAgent's component. It then checks that the UserAgentSource it provides joins each
 * name/version pair into one space-separated string.
 */
package useragent;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class LibraryUserAgentTest {

    @Test
    public void userAgentJoinsEveryContributedLibrary() {
        Context context = RuntimeEnvironment.getApplication();
        // Runnable::run as the executor runs the work handed to it on the calling thread.
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(context, Context.class))
                .addComponent(ComponentFactory.createLibrary("fantamaster", "1.0"))
                .addComponent(ComponentFactory.createWithContext("pkg", Context::getPackageName))
                .addComponent(LibraryUserAgent.create())
                .build();

        String userAgent = runtime.get(UserAgentSource.class).getUserAgent();
        // Compared as sets, so neither the order of the entries nor repeats are checked.
        assertEquals(new HashSet<>(Arrays.asList("fantamaster/1.0", "pkg/" + context.getPackageName())),
                new HashSet<>(Arrays.asList(userAgent.split(" "))));
    }
}
