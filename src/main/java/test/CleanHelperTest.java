/*
 * Android instrumentation test that sets up the update and network-request singletons, asks
 * CleanHelper for residual file paths of one fixed package, pauses, then asserts that at least one
 * path was returned.
 */
package test;

import android.content.Context;
import android.test.AndroidTestCase;

import com.alterel.CleanHelper;
import com.ixvatra.security.update.UpdateManager;
import com.ixvatra.security.update.netreqestmanager.NetReqManager;

public class CleanHelperTest extends AndroidTestCase {

    public void testGetResidualFilePaths() {
        //init code
        UpdateManager.getInstance().initialize(getContext());
        NetReqManager.getInstance();

        Context context = this.getContext();
        String pkgName = "com.ijinshan.duba";
        String[] filePaths = CleanHelper.getResidualFilePaths(pkgName, context, false);
        try {
            // Blocks the test thread for 1,000,000 ms, about 16.7 minutes, before the assertion
            // runs.
            Thread.sleep(1000000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        assertTrue(filePaths.length > 0);
    }

}
