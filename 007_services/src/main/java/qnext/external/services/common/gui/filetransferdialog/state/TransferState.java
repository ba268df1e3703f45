package qnext.external.services.common.gui.filetransferdialog.state;

import qnext.external.services.common.gui.skin.SkinLabels;
import qnext.external.services.common.gui.table.model.PercentCell;
import qnext.external.services.common.network.filetransfer.TransferInfo;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;
import qnext.services.api.SkinAPI;

/**
 * Table cell that shows a transfer's progress with a label for its state. The label is stored in
 * text whenever the state changes.
 */
public class TransferState extends PercentCell
{ 
	protected int state;
	private static String [] stateLabels;
	private static String [] errorLabels;
	private SkinAPI skinApi;

	public TransferState( SkinAPI api, int value, int state )
	{
		super( value );
		skinApi = api;
		setState( state );
	}


	public TransferState( SkinAPI api, int value )
	{
		this( api, value, 0 );
	}


	public TransferState( SkinAPI api, TransferState other )
	{
		super( other );
		skinApi = api;
		setState( other.state);
	}


	public int getState()
	{
		return state;
	}


	public void setState( int value )
	{
		this.state = value;

		// Negative states other than -102 and -101 are not expected here.
		if ( ( 0 > value ) &&
			 ( -102 != value ) &&
			 ( -101 != value ) )
		{
			DebugLog.log( "Invalid received state: " + value, LogLevel.ERROR, true);
		}

		text = getStateLabel( skinApi, value );
	}


	/**
	* Determine if the file transfer was completed.
	* 
	* @return	True if the transfer was completed, false otherwise.
	*/
	public boolean isCompleted()
	{
		return ( 12 == state );
	}


	@Override // PercentCell
	public boolean isFull()
	{
		// A full bar is shown for any final status and for state -102, which is labelled as
		// handshaking.
		return isActiveState( this.state );
	}


	/**
	* True for a final status or for state -102.
	*/
	public static final boolean isActiveState( int value )
	{
		return ( TransferInfo.isFinalStatus( value ) ||
				 ( -102 == value ) );
	}


	/**
	* Determine if the file transfer was failed.
	* 
	* @return	True if the transfer was failed, false otherwise.
	*/
	public boolean isFailed()
	{
		return ( 11 == state );
	}


	/**
	* Determine if the file transfer has an accepted state.
	* 
	* @return	True if the file transfer is accepted, false otherwise.
	*/
	public boolean isAccepted()
	{
		return ( 6 == state );
	}


	/**
	* Update the basic status of the file transfer item.
	* 
	* @param bytesTransferred			Number of bytes transferred.
	* @param status						File transfer status.
	*/
	public void update( int bytesTransferred, int status )
	{
		this.value = bytesTransferred;
		// Unlike setState, this writes no log entry for an unexpected negative state.
		this.state = status;
		text = getStateLabel( skinApi, status );
	}


	/**
	* Determine if the file transfer is sending or receiving data.
	* 
	* @return	True if the transfer is under way, false otherwise.
	*/
	public boolean isStarted()
	{
		return ( ( 4 == state ) || ( 5 == state ) );
	}


	public boolean isFinalState()
	{
		return ( isAccepted() || isCompleted() || isFailed() );
	}


	private static String getStateLabel( SkinAPI api, int state )
	{
		if ( null == api )
		{
			// Placeholder text when no skin is available. Nothing is cached in this case, so a
			// later call with an api still builds the tables.
			return "***";
		}
		
		// Built once from the first non-null api and shared by every instance, so a later api or
		// skin change does not alter these labels.
		if ( null == stateLabels )
		{
			// Indexed by state 0 to 14. States 4 and 5 give null text and states 8 and 9 give
			// empty text.
			stateLabels =
			new String[] {
				SkinLabels.getString( api, SkinLabels.PENDING_LABEL),
				SkinLabels.getString( api, SkinLabels.STATE_1_LABEL),
				SkinLabels.getString( api, SkinLabels.STATE_2_LABEL),
				SkinLabels.getString( api, SkinLabels.STATE_3_LABEL),
				null,
				null,
				SkinLabels.getString( api, SkinLabels.ACCEPTED_LABEL ),
				SkinLabels.getString( api, SkinLabels.STATE_7_LABEL),
				"",
				"",
				SkinLabels.getString( api, SkinLabels.STATE_10_LABEL),
				SkinLabels.getString( api, SkinLabels.FAILED_LABEL),
				SkinLabels.getString( api, SkinLabels.COMPLETED_LABEL),
				SkinLabels.getString( api, SkinLabels.STATE_13_LABEL),
				SkinLabels.getString( api, SkinLabels.STATE_14_LABEL)
			};
		}
		
		// Labels for the states -100, -101 and -102.
		if ( null == errorLabels )
		{
			errorLabels =
				new String[] {
						SkinLabels.getString( api, SkinLabels.PENDING_LABEL),
						SkinLabels.getString( api, SkinLabels.TRANSFERRING_LABEL),
						SkinLabels.getString( api, SkinLabels.HANDSHAKING_LABEL)};
		}

		if ( ( state >= 0 ) &&
			 ( state < stateLabels.length ) )
		{
			return stateLabels[ state ];
		}
		else if ( ( -100 >= state ) &&
				  ( ( -100 - state ) < errorLabels.length ) )
		{
			// -100 maps to index 0, -101 to 1 and -102 to 2. -103 and below fall through to the
			// unrecognized label.
			return errorLabels[ -100 - state ];
		}

		return SkinLabels.getString( api, SkinLabels.UNRECOGNIZED_STATE_LABEL);
	}
}
