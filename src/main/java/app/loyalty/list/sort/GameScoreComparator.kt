package app.loyalty.list.sort

import com.brinetia.loyaltyplaymixlist.data.Game

object GameScoreComparator : Comparator<Game> {
    override fun compare(first: Game, second: Game): Int {
        // Installed games sort after non-installed ones.
        return if (first.isInstall && !second.isInstall){
            1
        } else if (second.isInstall && !first.isInstall){
            -1
        } else if (first.mlRank != 0.0 && second.mlRank != 0.0){
            (second.mlRank * 10000 - first.mlRank * 10000).toInt()
        } else{
            (second.coolRank * 10000 - first.coolRank * 10000).toInt()
        }
    }
}
