package app.installs

import com.brinetia.timetracking.models.InstalledApp
import com.google.gson.reflect.TypeToken
import java.util.LinkedList

/**
 * Gson type of the stored installed-app list.
 */
class InstalledAppsTypeToken : TypeToken<LinkedList<InstalledApp>>()
