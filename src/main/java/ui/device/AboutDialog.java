/*
 * Shows an about dialog with the app's version name and a fixed grid of twenty rows that list
 * bundled third-party components and their licenses, where tapping a filled row opens that
 * component's web page. The component list is built at construction from shared LicenseInfo
 * objects, and the constructor copies it into the rows in list order, hiding whatever rows are
 * left over. AboutDialogHelper keeps at most one dialog open through its static current field and
 * can attach a Cancelable that is cancelled whenever the dialog is dismissed.
 */
package ui.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.android.chcontrol.R;

import dialog2.ControlDialog;

import java.util.ArrayList;
import java.util.List;

import playlist2.Cancelable;

public class AboutDialog extends ControlDialog {
    /**
     * Task tied to the dialog's lifetime; dismiss() cancels it if set, and null means there is
     * nothing to cancel.
     */
    public Cancelable pendingTask = null;

    /**
     * The license fields must stay declared above components: field initializers run in textual
     * order, so moving them below would leave them null while the list is built and every
     * component would be skipped as unlicensed.
     */
    public LicenseInfo apacheLicense = new LicenseInfo("Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0");
    public LicenseInfo cddl10License = new LicenseInfo("Common Development and Distribution License 1.0", "https://opensource.org/licenses/cddl1");
    public LicenseInfo cddl11License = new LicenseInfo("Common Development and Distribution License 1.1", "https://javaee.github.io/glassfish/LICENSE");
    public LicenseInfo mitLicense = new LicenseInfo("MIT License", "https://opensource.org/licenses/MIT");

    /**
     * List order is display order; each entry fills the next free row, so only the first twenty
     * licensed entries can ever appear.
     */
    public List<ComponentInfo> components = new ArrayList<ComponentInfo>() {{
        add(new ComponentInfo("ACRA", apacheLicense, "https://github.com/ACRA/acra"));
        add(new ComponentInfo("android-amazing-listview", apacheLicense, "https://web.archive.org/web/20201024022758/https://code.google.com/archive"));
        add(new ComponentInfo("Android-BitmapCache", apacheLicense, "https://github.com/chrisbanes/Android-BitmapCache"));
        add(new ComponentInfo("AndroidX", apacheLicense, "https://github.com/androidx/androidx"));
        add(new ComponentInfo("Cling", cddl10License, "https://github.com/4thline/cling"));
        add(new ComponentInfo("CWAC-Pager", apacheLicense, "https://github.com/commonsguy/cwac-pager"));
        add(new ComponentInfo("Disk LRU Cache", apacheLicense, "https://github.com/JakeWharton/DiskLruCache"));
        add(new ComponentInfo("Eclipse Jetty", apacheLicense, "https://github.com/eclipse/jetty.project"));
        add(new ComponentInfo("HorizontalPicker", apacheLicense, "https://github.com/blazsolar/HorizontalPicker"));
        add(new ComponentInfo("Java Servlet API", cddl10License, "https://github.com/javaee/servlet-spec"));
        add(new ComponentInfo("JetBrains Java Annotations", apacheLicense, "https://github.com/JetBrains/java-annotations"));
        add(new ComponentInfo("Joda-Time", apacheLicense, "https://github.com/JodaOrg/joda-time"));
        add(new ComponentInfo("Kotlin Standard Library", apacheLicense, "https://github.com/JetBrains/kotlin"));
        add(new ComponentInfo("SLF4J", mitLicense, "https://github.com/qos-ch/slf4j"));
    }};

    /**
     * A license as shown in a row: its name fills the license column.
     */
    public class LicenseInfo {
        public String name = null;
        public String url = null;

        public LicenseInfo(String name, String url) {
            this.name = name;
            this.url = url;
        }

    }

    /**
     * One listed component; name and license fill a row, and url is what a tap on that row opens.
     */
    public class ComponentInfo {
        public String name = null;
        public LicenseInfo license = null;
        public String url = null;

        public ComponentInfo(String name, LicenseInfo license, String url) {
            this.name = name;
            this.license = license;
            this.url = url;
        }

    }

    public static abstract class AboutDialogHelper {
        public static AboutDialog current = null;
        /**
         * Dismisses the open dialog, which also cancels its task, and forgets it; safe to call
         * when none is open.
         */
        public static void dismissCurrent() {
            if(current != null) {
                current.dismiss();
            }
            current = null;
        }
        /**
         * Replaces any open dialog, so the old dialog's pending task is cancelled through its
         * dismiss() before the new one appears.
         */
        public static void show(Context context, Cancelable t) {
            // dismiss existing dialog
            if(current != null) {
                current.dismiss();
            }

            // show the about dialog
            current = new AboutDialog(context);
            // Assigned before show() so that any later dismissal of this dialog cancels the task.
            current.pendingTask = t;
            current.show();
        }
    }

    public AboutDialog(Context context) {
        super(context);
        setContentView(R.layout.about_dialog);
        setTitle(R.string.about_dialog_title);

        // Row count is fixed at twenty to match the twenty row ids in the layout; the name and
        // license arrays are indexed in parallel with it.
        View[] licenseViews = new View[20];
        TextView[] componentNames = new TextView[licenseViews.length];
        TextView[] componentLicenses = new TextView[licenseViews.length];

        TextView aboutVersionName = (TextView) findViewById(R.id.aboutVersionName);

        licenseViews[0] = findViewById(R.id.aboutLicense01);
        licenseViews[1] = findViewById(R.id.aboutLicense02);
        licenseViews[2] = findViewById(R.id.aboutLicense03);
        licenseViews[3] = findViewById(R.id.aboutLicense04);
        licenseViews[4] = findViewById(R.id.aboutLicense05);
        licenseViews[5] = findViewById(R.id.aboutLicense06);
        licenseViews[6] = findViewById(R.id.aboutLicense07);
        licenseViews[7] = findViewById(R.id.aboutLicense08);
        licenseViews[8] = findViewById(R.id.aboutLicense09);
        licenseViews[9] = findViewById(R.id.aboutLicense10);
        licenseViews[10] = findViewById(R.id.aboutLicense11);
        licenseViews[11] = findViewById(R.id.aboutLicense12);
        licenseViews[12] = findViewById(R.id.aboutLicense13);
        licenseViews[13] = findViewById(R.id.aboutLicense14);
        licenseViews[14] = findViewById(R.id.aboutLicense15);
        licenseViews[15] = findViewById(R.id.aboutLicense16);
        licenseViews[16] = findViewById(R.id.aboutLicense17);
        licenseViews[17] = findViewById(R.id.aboutLicense18);
        licenseViews[18] = findViewById(R.id.aboutLicense19);
        licenseViews[19] = findViewById(R.id.aboutLicense20);

        for(int i = 0; i < licenseViews.length; i++) {
            // Each row view holds its own name and license TextViews, so they are looked up inside
            // the row rather than in the whole dialog.
            componentNames[i] = (TextView) licenseViews[i].findViewById(R.id.aboutComponentName);
            componentLicenses[i] = (TextView) licenseViews[i].findViewById(R.id.aboutComponentLicense);
        }

        // get version name from package
        try {
            // Any failure reading package info leaves the version text as the layout defines it.
            aboutVersionName.setText(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch(Exception ignored) {}

        // set data and disable unused views; components without a license are skipped
        for(int i = 0, j = 0; i < licenseViews.length; j++) {
            if(j < components.size()) {
                if (components.get(j).license != null) {
                    componentNames[i].setText(components.get(j).name);
                    componentLicenses[i].setText(components.get(j).license.name);
                    // The tag carries the ComponentInfo so the click listener reads the URL from
                    // whichever row was tapped.
                    licenseViews[i].setTag(components.get(j));
                    licenseViews[i].setOnClickListener(view -> {
                        if (view.getTag() instanceof ComponentInfo) {
                            try {
                                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((ComponentInfo) view.getTag()).url));
                                getActivity(getContext()).startActivity(browseIntent);
                            } catch (Exception e) {
                                // Any failure to start the browse intent, such as no app being
                                // able to handle it, ends in this toast instead of a crash.
                                Toast.makeText(getActivity(getContext()), "No application can handle this request.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    licenseViews[i].setVisibility(View.VISIBLE);
                    i++;
                }
            } else {
                // Leftover rows lose their listener and tag and are GONE, so they take no space
                // and do nothing if tapped.
                licenseViews[i].setOnClickListener(null);
                licenseViews[i].setTag(null);
                licenseViews[i].setVisibility(View.GONE);
                i++;
            }
        }

    }

    /**
     * Every dismissal path, including the helper's, runs through here, so the task is cancelled
     * before the dialog closes.
     */
    @Override
    public void dismiss() {
        // cancel any running task
        cancelPendingTask();
        super.dismiss();
    }

    private void cancelPendingTask() {
        if(pendingTask != null) {
            pendingTask.cancel();
        }
    }

}
