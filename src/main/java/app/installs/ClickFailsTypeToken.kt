package app.installs

import com.brinetia.timetracking.models.ClickFail
import com.google.gson.reflect.TypeToken
import java.util.LinkedList

/**
 * Gson type of the stored click-fail list.
 */
class ClickFailsTypeToken : TypeToken<LinkedList<ClickFail>>()
