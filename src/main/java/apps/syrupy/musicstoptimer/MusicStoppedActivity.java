package apps.syrupy.musicstoptimer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;

import adcore.AdScreenCallback;
import adcore.AdShowFailure;
import adreward.RewardAd;
import adreward.RewardAdLoadListener;
import ads.AdLoadError;

/**
 * Screen shown after the music is stopped. It offers an optional rewarded ad and, in unlimited
 * state, a share button, then closes the whole task with finishAffinity. Pending closes are posted
 * on finishHandler and retryHandler.
 */
public class MusicStoppedActivity extends AppCompatActivity {
    // ID de la unidad de anuncio de vídeo con recompensa.
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    // Objeto que gestiona el vídeo con recompensa.
    private RewardAd rewardedAd;

    // Es true mientras haya un cierre de la app programado en retryHandler.
    static boolean retryPending = false;

    /**
     * Bound to the thread that constructs the activity. It runs finishRunnable after the wait set
     * in startFinishCountdown.
     */
    Handler finishHandler;
    Runnable finishRunnable;
    /**
     * Lower and upper bounds, in ms, of the random close delay that scheduleRetry picks.
     */
    final long initialDelayMs = 852;

    Handler retryHandler;
    Runnable retryRunnable;
    final long resendDelayMs = 2002;

    // Cuantas veces se intenta recargar el vídeo tras un error
    int loadAttempts = 0;

    // Es true mientras se está cargando un anuncio.
    boolean adLoading = false;

    // Es true si hemos tenido un error al intentar cargar un vídeo.
    boolean adFailed = false;

    // Es true mientras se espera a que cargue el anuncio antes de cerrar la app.
    boolean finishArmed = false;

    // Botones
    // Mostrar el vídeo y compartir la app
    Button adButton;
    Button shareButton;

    // Etiqueta alternativa, se puede pulsar.
    TextView fallbackLabel;

    // Etiqueta principal.
    TextView primaryLabel;

    // Pantalla de carga.
    ProgressBar loadingBar;

    /**
     * Undoes startFinishCountdown. finishArmed is cleared first so a late onLoaded no longer shows
     * the ad, then the pending close is dropped. Buttons are made visible, but their enabled state
     * is not touched.
     */
    private void restoreButtons(){
        finishArmed = false;
        adButton.setVisibility(View.VISIBLE);
        if (isUnlimitedState()) {
            shareButton.setVisibility(View.VISIBLE);
        }
        loadingBar.setVisibility(View.INVISIBLE);
        try {
            finishHandler.removeCallbacks(finishRunnable);
        } catch (Exception e) { }
    }

    /**
     * Shared by the ad button and Back. There are three outcomes: show a loaded ad, close at once
     * when nothing is loading or loading failed, or wait for a load in progress.
     */
    private void handleAdButton() {
        if (hasRewardedAd()) {
            // Evitar que se toque más de una vez.
            adButton.setEnabled(false);
            shareButton.setEnabled(false);

            adButton.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.INVISIBLE);

            // Mostrar la barra de carga mientras se abre el anuncio.
            loadingBar.setVisibility(View.VISIBLE);

            showAd();
        }
        else if (!adLoading || adFailed) {
            // Cerrar la app si no se está cargando el anuncio o si ha fallado.
            exitApp();
        }
        else {
            // El anuncio se está cargando: mostrar la barra de carga y cerrar la app tras una espera.
            startFinishCountdown();
        }
    }

    /**
     * Unlimited state means a quota of exactly Integer.MAX_VALUE. Only then are ads loaded and the
     * share button shown.
     */
    private boolean isUnlimitedState() {
        return StopTimerHelper.getCompletionQty(getApplicationContext()) == Integer.MAX_VALUE;
    }

    private boolean hasRewardedAd() {
        return rewardedAd != null;
    }

    /**
     * Requests an ad only with consent, in unlimited state, on a winning chance roll and when none
     * is held. adLoading is set after load() is issued.
     */
    private void loadRewardedAd() {

        if(ConsentHelper.canShowAds(this))
        {
            StopTimerHelper.maybeLoadAd(this);

            // Solo en estado ilimitado, con un 52% de probabilidad y si no hay ya un anuncio cargado.
            if (isUnlimitedState() && rollAdChance()  && !hasRewardedAd())
            {
                adFailed = false;

                // Carga el anuncio con el objeto de petición y su ID de unidad.
                RewardAd.load(this, AD_UNIT_ID, ConsentHelper.buildAdRequest(this),
                        new RewardAdLoadListener() {
                            @Override
                            public void onLoadFailed(AdLoadError loadAdError) {

                                // Manejar el error.
                                rewardedAd = null;

                                super.onLoadFailed(loadAdError);

                                adLoading = false;

                                // Only the first failure retries. After it loadAttempts is 1, so a
                                // second failure sets adFailed, and handleAdButton then closes at
                                // once.
                                if (loadAttempts < 1){
                                    // Con los códigos 3 o 9 se dobla el contador de intentos.
                                    if (loadAdError.getCode() == 3 || loadAdError.getCode() == 9){
                                        loadAttempts = loadAttempts * 2;
                                    }

                                    loadAttempts++;

                                    //Recargar el anuncio para reintentarlo.
                                    if(ConsentHelper.canShowAds(getApplicationContext())) {
                                        adFailed = false;
                                        // The retry passes through the same consent, quota and
                                        // chance checks, so a new roll can skip it; adLoading is
                                        // set again only when a request is issued.
                                        loadRewardedAd();
                                    }
                                }
                                else{
                                    // Marcar que no se ha podido cargar el anuncio.
                                    adFailed = true;
                                }
                            }

                            @Override
                            public void onLoaded(RewardAd ad) {
                                // Mantiene la referencia al objeto para mostrar el anuncio más tarde.
                                rewardedAd = ad;

                                loadAttempts = 0;
                                adLoading = false;
                                adFailed = false;

                                // finishArmed means handleAdButton is waiting in
                                // startFinishCountdown. restoreButtons cancels that pending close
                                // before the ad is shown.
                                if (finishArmed){
                                    // El usuario ya está esperando: mostrar el anuncio.
                                    restoreButtons();
                                    showAd();
                                }
                            }
                        }
                );
                adLoading = true;
            }
        }
    }


    /**
     * Each screen starts with a fresh retry budget and no failure flag.
     */
    private void resetAdState() {
        StopTimerHelper.maybeLoadAd(this);

        adFailed = false;
        loadAttempts = 0;
        adLoading = false;
    }

    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + getPackageName()
        );
        sendIntent.setType("text/plain");

        Intent shareIntent =
                Intent.createChooser(sendIntent, getResources().getText(R.string.pick_app_to_share));

        startActivity(shareIntent);
    }

    /**
     * nextDouble returns values in [0.0, 1.0), so anything up to 0.52 passes, about 52 in 100
     * calls.
     */
    private boolean rollAdChance() {
        Random adChance = new Random();

        //0,0 min - 1,0 max
        return (adChance.nextDouble() <= 0.52);
    }

    /**
     * Clears any armed wait and pending retry before finishAffinity closes every activity of this
     * task.
     */
    void exitApp(){
        if (finishArmed){
            restoreButtons();
        }

        cancelRetry();

        // Cierra la app.
        finishAffinity();
    }

    /**
     * Example: with Math.random() = 0.5 the delay is 852 + 0.5 × 1150 = 1427 ms. The full range is
     * 852 ms to just under 2002 ms.
     */
    void scheduleRetry()
    {
        // Cerrar la app dentro de un rato si el usuario no toca nada.
        long nwdelay = initialDelayMs + (long) (Math.random() * (resendDelayMs - initialDelayMs));
        retryHandler.postDelayed(retryRunnable, nwdelay);

        retryPending = true;
    }

    /**
     * retryPending is static, so every instance of this activity shares it. Errors from
     * removeCallbacks are ignored.
     */
    void cancelRetry()
    {
        if (retryPending) {
            try {
                retryHandler.removeCallbacks(retryRunnable);
            } catch (Exception e) {
            }
        }

        retryPending = false;
    }

    /**
     * Gives a loading ad 2014 ms. If onLoaded arrives while finishArmed is true it shows the ad;
     * otherwise finishRunnable closes the app.
     */
    private void startFinishCountdown() {
        adButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);

        finishArmed = true;
        finishHandler.postDelayed(finishRunnable, 2014L);
    }


    /**
     * Without a held ad, this only restores the buttons and schedules the close.
     */
    void showAd(){
        if (hasRewardedAd()) {
            // Asociar un listener de eventos de anuncio con el objeto de anuncio.
            // Muestra el anuncio sobre la actividad actual.
            rewardedAd.setScreenCallback(
                    new AdScreenCallback() {
                        @Override
                        public void onClicked() {
                            // The click is recorded before any view work, so a failure in the try
                            // block cannot skip it.
                            AdClickLimiter.recordClick(getApplicationContext());

                            try {

                                adButton.setVisibility(View.VISIBLE);

                                if (isUnlimitedState())
                                {
                                    shareButton.setVisibility(View.VISIBLE);
                                    shareButton.setEnabled(true);
                                }
                                else
                                {
                                    shareButton.setVisibility(View.INVISIBLE);
                                }

                                adButton.setEnabled(true);
                                loadingBar.setVisibility(View.INVISIBLE);

                                super.onClicked();
                            }
                            catch (Exception ex)
                            {
                                super.onClicked();

                                // Cerrar la app si hay algún problema.
                                exitApp();
                            }
                        }

                        @Override
                        public void onDismissed() {
                            try {
                                // The close is scheduled even if restoring the views throws,
                                // because scheduleRetry sits outside the try.
                                adButton.setVisibility(View.VISIBLE);

                                if (isUnlimitedState())
                                {
                                    shareButton.setVisibility(View.VISIBLE);
                                    shareButton.setEnabled(true);
                                }
                                else
                                {
                                    shareButton.setVisibility(View.INVISIBLE);
                                }

                                adButton.setEnabled(true);
                            }
                            catch (Exception ex)
                            {
                            }

                            // Al cerrar el anuncio, programar el cierre de la app.
                            scheduleRetry();
                        }

                        @Override
                        public void onShowFailed(AdShowFailure aAdError) {
                            super.onShowFailed(aAdError);
                            try {
                                adButton.setVisibility(View.VISIBLE);

                                if (isUnlimitedState())
                                {
                                    shareButton.setVisibility(View.VISIBLE);
                                    shareButton.setEnabled(true);
                                }
                                else
                                {
                                    shareButton.setVisibility(View.INVISIBLE);
                                }

                                adButton.setEnabled(true);
                            } catch (Exception ex) { }

                            //Si acaba el anuncio por un error.
                            scheduleRetry();

                        }

                        @Override
                        public void onShown() {
                            // Clearing rewardedAd makes each loaded ad show only once. onResume
                            // can then load a new one.
                            StopTimerHelper.resetIntCount(getApplicationContext());
                            super.onShown();
                            // Descartar el anuncio ya mostrado.
                            rewardedAd = null;
                        }
                    }
            );

            rewardedAd.show(this);
        }
        else {
            try {
                adButton.setVisibility(View.VISIBLE);

                if (isUnlimitedState())
                {
                    shareButton.setVisibility(View.VISIBLE);
                    shareButton.setEnabled(true);
                }
                else
                {
                    shareButton.setVisibility(View.INVISIBLE);
                }

                adButton.setEnabled(true);
            }
            catch (Exception ex)
            {
            }

            // Sin anuncio: programar el cierre de la app.
            scheduleRetry();
        }
    }

    /**
     * Handlers and runnables are built here so both close paths exist before onCreate. Any
     * exception from exitApp inside them is swallowed.
     */
    public MusicStoppedActivity() {
        super();

        finishHandler = new Handler();

        finishRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    exitApp();
                }
                catch (Exception ex)
                {
                    //Abortar sin más.
                }
            }
        };

        retryHandler = new Handler();

        retryRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    exitApp();
                }
                catch (Exception ex)
                {
                    //Abortar sin más.
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Back does not go back; it acts like the ad button.
        handleAdButton();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Apply the theme before super.onCreate.
        ThemeHelper.applyTheme(this);

        super.onCreate(savedInstanceState);

        StopTimerHelper.applyDynamicColors(this);

        setContentView(R.layout.activity_musicstopped);

        // Runs before the views are looked up, since it only touches limits and flags.
        resetAdState();

        adButton = findViewById(R.id.watchAds);
        shareButton = findViewById(R.id.shareButton);
        fallbackLabel = findViewById(R.id.labelFallback);
        primaryLabel = findViewById(R.id.labelTitle);
        loadingBar = findViewById(R.id.loadingAds);

        // hasQuota decides which label is shown. Only fallbackLabel has a click handler.
        if (StopTimerHelper.hasQuota(getApplicationContext())) {
            primaryLabel.setVisibility(View.VISIBLE);
            fallbackLabel.setVisibility(View.INVISIBLE);

            setTitle(R.string.title_activity_musicstopped);
        } else {
            primaryLabel.setVisibility(View.INVISIBLE);
            fallbackLabel.setVisibility(View.VISIBLE);
            setTitle(R.string.title_activity_noquota);
        }

        if (isUnlimitedState())
        {
            shareButton.setVisibility(View.VISIBLE);
        }
        else
        {
            shareButton.setVisibility(View.INVISIBLE);
        }

        // Evento del clic en la etiqueta alternativa
        fallbackLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bonus is granted only outside unlimited state. setUnblocked runs in both
                // cases before the app closes.
                if (!isUnlimitedState())
                {
                    StopTimerHelper.incrementCompletionQty(getApplicationContext());
                }

                StopTimerHelper.setUnblocked(getApplicationContext(), true);

                Toast.makeText(
                        getApplicationContext(),
                        R.string.machine_unblocker_completed,
                        Toast.LENGTH_LONG
                ).show();

                // Cierre de la app.
                exitApp();
            }
        });

        // Evento del clic al botón del anuncio
        adButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                handleAdButton();
            }
        });

        // Evento del clic al botón de invitación.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                shareApp();
            }
        });

        // Touching outside a floating window does not finish it, so leaving goes through the
        // buttons or Back.
        this.setFinishOnTouchOutside(false);
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Leaving the screen, including while the ad covers it, drops the armed wait and any
        // pending close. onDismissed schedules a new close afterwards.
        if (finishArmed){
            restoreButtons();
        }

        cancelRetry();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Solo cargar un anuncio si no se está cargando ya.
        if (!adLoading) {

            // Skipped while a request is in flight so a resume does not start a second one. The
            // chance roll is drawn again on each resume.
            loadRewardedAd();
        }
    }
}
