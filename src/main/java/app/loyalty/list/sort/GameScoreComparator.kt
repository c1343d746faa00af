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
            compareValues(second.mlRank, first.mlRank)
        } else if (first.mlRank != 0.0 || second.mlRank != 0.0){
            // A game with an ML rank sorts before one without, so the order stays transitive.
            if (first.mlRank != 0.0) -1 else 1
        } else{
            compareValues(second.coolRank, first.coolRank)
        }
    }
}
