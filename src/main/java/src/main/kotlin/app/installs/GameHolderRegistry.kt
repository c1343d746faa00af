package app.installs

import app.core.ValueHolder
import com.brinetia.timetracking.TimePlay

/**
 * Shared TimePlay holder; callers use value?., so calls do nothing while it is unset.
 */
object GameHolderRegistry : ValueHolder<TimePlay>()
