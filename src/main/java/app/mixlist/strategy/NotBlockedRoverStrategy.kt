/*
 * Reports the rover as blocked exactly when ValueCheck.isValid() returns false.
 */
package app.mixlist.strategy

import app.loyalty.support.ValueCheck
import com.brinetia.loyaltyplaymixlist.marsrover.MarsRoverStrategy

class NotBlockedRoverStrategy : MarsRoverStrategy() {

  override fun isBlocked(): Boolean {
    return !ValueCheck.isValid()
  }
}
