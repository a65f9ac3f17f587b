/*
 * Builds analytics goal paths for sorting and filtering and sends filter goals through
 * CpGoProcess.trackEvent. Each builder reads a prefix from the app's string resources through the
 * CpGoProcess singleton and appends its inputs. It then turns every space into an underscore,
 * including any in the prefix, and returns null for a null input. sendFiltersInBackground walks a
 * category map on a new thread and passes each entry to sendFilters, which builds and tracks one
 * path per filter value.
 */
package pl.prinodex.cpgo.gemius;

import java.util.List;
import java.util.Map;

import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.R;

public class GemiusGoalTracker
{
	public static String buildSortingGoal( String sortTypeAbbr )
	{
		if( sortTypeAbbr == null )
			return null;

		String goal = CpGoProcess.getInstance().getString( R.string.gemius_prism_sorting_goal_prefix );
		goal += sortTypeAbbr;
		goal = goal.replace( " ", "_" );

		return goal;
	}

	public static String buildFilterGoal( String filterValueAbbr )
	{
		if( filterValueAbbr == null )
			return null;

		String goal = CpGoProcess.getInstance().getString( R.string.gemius_prism_filter_goal_prefix );
		goal += filterValueAbbr;
		goal = goal.replace( " ", "_" );

		return goal;
	}

	/**
	 * Example: type "Age Group" and value "Under 10" give the filter prefix followed by
	 * "Age_Group/Under_10".
	 */
	public static String buildFilterPathGoal( String filterTypeAbbr, String filterValueAbbr )
	{
		if( filterValueAbbr == null || filterTypeAbbr == null )
			return null;

		String goal = CpGoProcess.getInstance().getString( R.string.gemius_prism_filter_goal_prefix );
		goal += filterTypeAbbr;
		goal += "/";
		goal += filterValueAbbr;
		goal = goal.replace( " ", "_" );

		return goal;
	}

	public static void sendFiltersInBackground( final Map<String, List<Filter>> filtersByCategory, final String eventExtra )
	{
		if( filtersByCategory == null || filtersByCategory.isEmpty() )
			return;

		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Entries are passed with sendForAllCategory false, so sendFilters skips those
					// with a null or empty key. The first exception ends the loop for all
					// remaining entries and is discarded.
					for( Map.Entry<String, List<Filter>> pair : filtersByCategory.entrySet() )
					{
						if( pair != null )
							sendFilters( pair.getKey(), pair.getValue(), eventExtra, false );
					}
				}
				catch( Exception e )
				{
					//just eat
				}
			}
		} ).start();
	}

	public static void sendFilters( String category, List<Filter> filters, String eventExtra, boolean sendForAllCategory )
	{
		if( ( ( category == null || category.equals( "" ) ) && sendForAllCategory == false ) || filters == null || filters.isEmpty() )
			return;

		for( int i = 0; i < filters.size(); i++ )
		{
			if( filters.get( i ) != null && filters.get( i ).value != null )
			{
				String path = null;

				// A null category gets this far only when sendForAllCategory is true; the path
				// then has no category segment.
				if( category == null )
					path = buildFilterGoal( filters.get( i ).value );
				else
					path = buildFilterPathGoal( category, filters.get( i ).value );

				CpGoProcess.getInstance().trackEvent( path, eventExtra );
			}
		}
	}
}
