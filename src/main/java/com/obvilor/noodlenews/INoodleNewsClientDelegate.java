/*
 * Callbacks for the moment before a creative or the more-games screen is shown and the moment
 * after it is dismissed.
 */
package com.obvilor.noodlenews;

import com.obvilor.noodlenews.promotion.Creative;

public interface INoodleNewsClientDelegate
{
    void willShowCreative(Creative creative, boolean isVerticalShow);
    void didDismissCreative(Creative creative, boolean isVerticalShow);
    void willShowMoreGames();
    void didDismissMoreGames();
}
