/*
 * Maps each constant to a Retrofit service interface and builds proxies for that interface, all
 * sharing one OkHttpClient. The static initializer configures that client once, when the enum is
 * first used. It sets 180-second timeouts and allows at most 10 concurrent requests. It also adds
 * an interceptor that appends the stored session values as query parameters to every request that
 * is not a POST. create() rebuilds the Retrofit builder, so its base URL uses the URL version
 * stored in Data at that moment. createInit() reuses whichever builder was built last.
 */
package com.lorranex.android.olymposoft.service;

import com.google.gson.Gson;
import com.lorranex.android.olymposoft.data.Data;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public enum ServiceFactory{
    /**
     * Token binds the top-level TokenService interface, which holds the token, QR access, PC token
     * and password-reset endpoints; most other constants bind an interface nested inside a service
     * class.
     */
    Token(TokenService.class),
    CountriesCall(CountriesService.CountriesCall.class),
    AreasCall(AreaService.AreasCall.class),
    AuthsCall(AuthsService.AuthsCall.class),
    PropertiesCall(PropertiesService.PropertiesCall.class),
    ImagesCall(ImagesService.ImagesCall.class),
    NotificationsCall(NotificationsService.NotificationsCall.class),
    NotificationCall(NotificationsService.NotificationCall.class),
    RegisterToFCMCall(RegisterToFCMService.RegisterToFCMCall.class),
    PeopleCall(PeopleService.PeopleCall.class),
    ChangePasswordCall(ChangePasswordService.ChangePasswordCall.class),
    AuthActionCall(AuthsService.AuthActionCall.class),
    NotificationsSettingsCall(NotificationsSettingsService.NotificationsSettingsCall.class),
    NotificationsSettingsActionCall(NotificationsSettingsService.NotificationsSettingsActionCall.class),
    FrequentPeopleCall(PeopleService.FrequentPeopleCall.class),
    EventActionCall(AuthsService.EventActionCall.class),
    EntryActionCall(EntryService.EntryActionCall.class),
    ClaimsCall(ClaimsService.ClaimsCall.class),
    ClaimsGetIdCall(ClaimsService.ClaimsidGetCall.class),
    ClaimActionCall(ClaimsService.ClaimActionCall.class),
    ClaimTypesCall(ClaimTypeService.ClaimTypeCall.class),
    ReservationCall(ReservationService.ReservationCall.class),
    ReservationActionCall(ReservationService.ReservationActionCall.class),
    InstalationCall(InstallationService.InstalationCall.class),
    TypeNotificationCall(TypeNotificationService.TypeNotificationCall.class),
    CommuniqueCall(CommuniqueService.CommuniqueCall.class),
    CommuniqueActionCall(CommuniqueService.CommuniqueActionCall.class),
    HomeActionCall(HomeService.PostHomeCall.class),
    CasesActionCall(CasesServices.getCases.class),
    AddCaseCall(CasesServices.AddCaseCall.class),
    ComentCaseCall(ComentCaseService.ComentCaseCall.class),
    AddComentCasesCall(ComentCaseService.AddComentCaseCall.class),
    FileJsonCaseCall(FileJsonService.UploadFileCaseCall.class),
    NeighborhoodNewActionCall(NeighborhoodNewService.NeighborhoodNewActionCall.class),
    TipoAutorizadoCall(TipoAutorizadoService.TipoAutorizadoCall.class),
    MovimientoAutorizadosCall(MovimientoAutorizadosService.MovimientoAutorizadosCall.class),
    ResidentesCall(ResidenteService.ResidentesCall.class),
    PanicActionCall(PanicService.PanicActionCall.class),
    TipoAppResidenteCall(TipoAppResidenteService.TipoAppActionCall.class),
    ReservaIdCall(ReservationService.ReservaIdCall.class),
    SugerenciasCall(SugerenciaService.SugereciaServiceCall.class),
    PinResindenteCall(PinResindenteService.pinResidenteCall.class),
    PuestoAccesoPinCuentaCall(PuestoAccesoCuentaService.PuestoAccesoPinCall.class),
    ValidarPinResidenteCall(PinResindenteService.validarPinResidenteCall.class),
    EncriptarQRResidenteCall(EncriptarQRResidenteService.EncriptarQRResidenteCall.class);




    /**
     * The interface proxied by create() and createInit(). The cast to the caller's type argument
     * is unchecked, so naming the wrong type shows up as a ClassCastException where the result is
     * used.
     */
    private final Class<?> clazz;
    /**
     * Shared by all constants and replaced on every create() call. createInit() therefore builds
     * from the base URL set by the most recent create(), or by the static initializer if create()
     * has not run yet.
     */
    private static Retrofit.Builder retrofitBuilder;
    /**
     * The only client builder; it is configured solely in the static initializer below.
     */
    private static OkHttpClient.Builder builder =  new OkHttpClient().newBuilder();
    private static OkHttpClient okHttpClient;

    static {
        // A connect or read that exceeds 180 seconds fails with an IOException, which Retrofit
        // reports through onFailure.
        builder.readTimeout(180, TimeUnit.SECONDS)
                .connectTimeout(180, TimeUnit.SECONDS);

        // Non-POST requests get the session parameters appended as query parameters
        Interceptor interceptor = new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {

                Request request = chain.request();

                // POST requests pass through unchanged, so POST endpoints carry any session data
                // in their JSON body, as TokenService does.
                if(request.method().equals("POST"))
                    return chain.proceed(request);
                else {

                    // Data is read on every request, so a token saved by a refresh applies to the
                    // next GET without rebuilding the client. For example, GET Tablas?tabla=X
                    // leaves with tabla kept, followed by token, cuenta, cliente, propiedad,
                    // residente and app=residentes. The account is turned into a string by
                    // concatenating it with "".
                    HttpUrl url = request.url().newBuilder()
                            .addQueryParameter("token", Data.getToken())
                            .addQueryParameter("cuenta", Data.getAccount()+"")
                            .addQueryParameter("cliente", Data.getResident())
                            .addQueryParameter("propiedad", Data.getProperty())
                            .addQueryParameter("residente", Data.getDocument())
                            .addQueryParameter("app", "residentes")
                            .build();

                // Only the URL is replaced; the method, headers and body of the original request
                // are kept.
                request = request.newBuilder().url(url).build();
                return chain.proceed(request);
                }
            }
        };

        // Added before build(), so every call made through the shared client passes through it.
        builder.addInterceptor(interceptor);

        Dispatcher dispatcher = new Dispatcher();
        // Enqueued calls beyond 10 in flight wait in the dispatcher's queue until a slot frees up.
        dispatcher.setMaxRequests(10);
        okHttpClient = builder
                .dispatcher(dispatcher)
                .build();

        // Endpoint paths such as "Token" resolve under this base, and the "/webapi/api/" suffix
        // supplies the trailing slash Retrofit requires. If the joined string is not a valid http
        // or https URL, baseUrl throws, and enum initialization fails.
        retrofitBuilder = new Retrofit.Builder()
                .baseUrl(Data.getUrlVersion() + "/webapi/api/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(new Gson()));
    }

    ServiceFactory(Class<?> clazz) {
        this.clazz = clazz;
    }

    /**
     * Does not re-read the URL version, so the base URL may be older than what Data now stores.
     */
    public <T> T createInit() {
        return retrofitBuilder.build().create((Class<T>) clazz);
    }

    /**
     * Re-reads the URL version on each call, so a version saved by Data.saveUrlVersion takes
     * effect for proxies created afterwards; proxies created earlier keep their old base URL.
     */
    public <T> T create() {
        return retrofitBuilderCall().build().create((Class<T>) clazz);
    }

    // Rebuilt on every call so the currently stored URL version is used
    private static Retrofit.Builder retrofitBuilderCall() {
        // Also overwrites the shared field, which is what later createInit() calls build from.
        retrofitBuilder = new Retrofit.Builder()
                .baseUrl(Data.getUrlVersion() + "/webapi/api/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(new Gson()));
        return retrofitBuilder;
    }
}
