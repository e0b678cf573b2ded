package com.cyvaren.headend

/** Lista de canales de reserva. */
val FALLBACK_CHANNELS = listOf(
    Channel("TRECE HD", "http://192.168.1.72:8090/trece_fix/index.m3u8", 1),
    Channel("RPC HD", "http://192.168.1.72:8090/rpc_aac/index.m3u8", 2),
    Channel("TELEFUTURO", "http://192.168.1.72:8090/telefuturo_aac/index.m3u8", 3),
    Channel("REDE MASSA NAIPI", "http://192.168.1.72:8090/rede_massa_naipi_aac/index.m3u8", 4),
    Channel("C9N", "http://192.168.1.72:8090/c9n_fix/index.m3u8", 5),
    Channel("E40 TV", "http://192.168.1.72:8090/e40_tv_aac/index.m3u8", 6),
    Channel("LA TELE HD", "http://192.168.1.72:8090/la_tele_aac/index.m3u8", 7),
    Channel("MONUMENTAL", "http://192.168.1.72:8090/monumental_aac/index.m3u8", 8),
    Channel("NPY", "http://192.168.1.72:8090/npy_aac/index.m3u8", 9),
    Channel("PARAGUAY TV HD1", "http://192.168.1.72:8090/paraguay_tv_hd1_aac/index.m3u8", 10),
    Channel("PARAGUAY TV HD2", "http://192.168.1.72:8090/paraguay_tv_hd2_aac/index.m3u8", 11),
    Channel("PARAVISION", "http://192.168.1.72:8090/paravision_fix/index.m3u8", 12),
    Channel("RED GUARANI", "http://192.168.1.72:8090/red_guarani_aac/index.m3u8", 13),
    Channel("SNT", "http://192.168.1.72:8090/snt_fix/index.m3u8", 14),
    Channel("SUR", "http://192.168.1.72:8090/sur_fix/index.m3u8", 15),
    Channel("UNICANAL HD", "http://192.168.1.72:8090/unicanal_fix/index.m3u8", 16),
    Channel("CANCAO NOVA HD", "http://192.168.1.72:8090/cancao_nova_aac/index.m3u8", 17),
    Channel("CNT CURITIBA", "http://192.168.1.72:8090/cnt_curitiba_aac/index.m3u8", 18),
    Channel("CNT MULTI", "http://192.168.1.72:8090/cnt_multi_aac/index.m3u8", 19),
    Channel("NOVO TEMPO HD", "http://192.168.1.72:8090/novo_tempo_aac/index.m3u8", 20),
    Channel("REDE MERCOSUL HD", "http://192.168.1.72:8090/rede_mercosul_aac/index.m3u8", 21),
    Channel("RIC TV HD", "http://192.168.1.72:8090/ric_tv_aac/index.m3u8", 22),
    Channel("TV PAI ETERNO HD", "http://192.168.1.72:8090/tv_pai_eterno_aac/index.m3u8", 23),
    Channel("TV PARANA HD", "http://192.168.1.72:8090/tv_parana_aac/index.m3u8", 24),
    Channel("TV TAROBA HD", "http://192.168.1.72:8090/tv_taroba_aac/index.m3u8", 25),
    Channel("XSPORTS HD", "http://192.168.1.72:8090/xsports_aac/index.m3u8", 26),
)

/** Bandera por código ISO-3166 alfa-2, vía el CDN público flagcdn.com. */
fun flagUrl(iso: String, big: Boolean = false): String =
    "https://flagcdn.com/${if (big) "w80" else "w40"}/$iso.png"
