package pl.prinodex.hls.proxy;

public class PlayerError extends PlayerEvent {

	private ErrorCode error;
	public PlayerError(ErrorCode error, Player2 p) {
		super();
		this.error = error;
		this.player = p;
	}

	public ErrorCode getError() { return error; }
	@Override
	public String toString() { return "PlayerError{mError=" + error + "}";}

	/**
	 * The codes are grouped by family: 100xxx DASH, 200000 Android, 300xxx MP4, 7xxxxx generic,
	 * 900xxx Obteria. The last two digits follow the same pattern in DASH and MP4.
	 */
	public enum ErrorCode {
		DASH_SOURCE_ERROR(100010),
		DASH_RENDERER_ERROR(100020),
		DASH_UNEXPECTED_ERROR(100030),
		DASH_LICENSE_KEY_EXPIRED_ERROR(100040),
		DASH_MEDIACODEC_CRYPTO_ERROR(100041),
		DASH_DECODER_INIT_ERROR(100050),
		DASH_BEHIND_LIVE_WINDOW_ERROR(100060),
		ANDROID_INTERNAL_ERROR(200000),
		MP4_SOURCE_ERROR(300010),
		MP4_RENDERER_ERROR(300020),
		MP4_UNEXPECTED_ERROR(300030),
		MP4_LICENSE_KEY_EXPIRED_ERROR(300040),
		MP4_MEDIACODEC_CRYPTO_ERROR(300041),
		MP4_DECODER_INIT_ERROR(300050),
		MP4_BEHIND_LIVE_WINDOW_ERROR(300060),
		PSEUDO_DRM_ERROR(710000),
		PLAYER_CREATION_FAILED(720000),
		NO_SUPPORTED_SOURCES(730000),
		OBTERIA_CONNECTIVITY_ERROR(900010),
		OBTERIA_DRM_ERROR(900020),
		OBTERIA_INTERNAL_ERROR(900030),
		OBTERIA_LICENSE_UPDATE_ERROR(900040),
		OBTERIA_PLAYBACK_ERROR(900050)
		;

		private int code;
		ErrorCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	};

}
