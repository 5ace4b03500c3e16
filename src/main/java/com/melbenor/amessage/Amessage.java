package com.melbenor.amessage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.melbenor.amessage.network.RequestMulti;
import com.melbenor.amessage.network.Rest;
import com.melbenor.amessage.storage.Database;
import com.melbenor.amessage.utility.Async;
import com.melbenor.amessage.utility.Crypt;
import com.melbenor.amessage.utility.Notice;
import com.melbenor.amessage.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Amessage extends Activity {
    private LinearLayout layoutMain;
    private LinearLayout layoutContent;
    private LinearLayout layoutMenu;
    Resources resources;
    private Map<String, String> bufferData;
    private Utility utility;
    private Map<String, String> settings;
    private ImageView userPhotoContainer; // Контейнер для фото профиля
    public Async<Amessage> asyncPhoto; // Асинхронный поток фото

    private Crypt crypt; // Объект для шифрования
    private Crypt cryptRSA; // Объект для шифрования
    private Crypt cryptRSAReg; // Локальный объект для начальных ключей шифрования при регистрации
    private Crypt cryptDialog; // Объект для шифрования диалога

    private Rest<Amessage> rest; // ОБъект для REST

    private String locale = ""; // Текущая локаль (язык)
    private String serverKey = ""; // Ключ с сервера для RSA
    String userId; // Идентификатор текущего пользователя

    private String loginStore = ""; // Подставляется на авторизации
    private String passwordStore = ""; // Подставляется на авторизации

    private boolean isProcess = false; // Находится ли приложение в процессе REST
    private boolean isAuthentication = false; // Находится ли приложение на авторизации
    private boolean isDialogs = false; // Находится ли приложение в разделе диалогов
    private boolean isDialog = false; // Находится ли приложение в разделе диалога
    private boolean isSearch = false; // Находится ли приложение в разделе поиска
    private boolean isProfile = false; // Находится ли приложение в разделе профиля
    private boolean isSetting = false; // Находится ли приложение в разделе настроек
    private boolean isInfo = false; // Находится ли приложение в разделе информации

    private boolean updateDialog = false; // Флаг необходимости полного обновления диалога
    private Timer timerDialog = null;
    private final int periodUpdateDialogs = 30 * 1000;
    private final int periodUpdateDialog = 10 * 1000;
    private Timer timerDialogs = null;
    private ScrollView dialogs; // Общий объект диалогов

    private LinearLayout layoutMessages; // Контейнер сообщений диалога
    private LinearLayout layoutControl; // Панель управления диалога
    private Button file;
    private TextView fileCount;
    private ArrayList<Uri> filesUris = new ArrayList<>();
    private int filesCount;
    private ProgressBar progressBar;
    private Button messageNewSubmit;

    private String searchStore = ""; // Подставляется на поиск
    private String searchCityStore = ""; // Подставляется на поиск
    private String searchGenderStore = ""; // Подставляется на поиск

    private Bitmap userPhoto; // Фото пользователя
    private Bitmap senderPhoto; // Фото ожержатель диалог
    private Bitmap recipientPhoto; // Фото получатель диалога
    private String userAgreement = "";
    private String userAgreementPrivacy = "";
    String dialogId;

    public static final int FILE_SELECT = 1; // Выбор файлов для отправки в диалог
    public static final int FILE_SELECT_PHOTO = 2; // Выбор фото для отправки в профиль
    public static final int FILE_ATTACHMENT = 3; // Сохранить приложенный файл
    public static final int DOWNLOAD = 4; // Скачать файл

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle saveInstanceState) {

        super.onCreate(saveInstanceState);

        initApplication(); // Инициализация приложения

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean res; // Результат выполнения функции
        res = true;

        if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) { // При нажатии кнопки назад

            // Определяем в каком мы разделе

            if(isProcess) { // Запущен процесс REST

                utility.showToast(resources.getString(R.string.wait)); // Показать сообщение

            } else if(isDialog) { // Если находимся в разделе диалога

                getDialogs(); // Переходим в раздел диалогов

            } else if(isDialogs || isSearch || isProfile || isSetting || isInfo) { // Если находимся в одном из разделов

                getMenu(); // Переходим в главное меню

            } else {

                finish(); // Выходим из приложения

            }

        } else res = super.onKeyDown(keyCode, event); // Остальные клавиши обрабатывает система

        return res; // Возращаем результат функции
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        boolean process = false; // Следует выполнить

        if (resultCode == RESULT_OK) process = true;

        if (process) {

            if (requestCode == FILE_SELECT) { // Выбрали файлы диалога

                showDialogFilesAttach(resultData); // Загрузка информации о файлах в диалоге

            } else if (requestCode == FILE_SELECT_PHOTO) { // Выбрали фото профиля

                uploadUserPhotoIntent(resultData); // Загрузить фото в профиль

            }

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {  // Разрешение получено

            if (requestCode == FILE_SELECT) { // Операция выбора файла

                showDialogFiles(); // Загрузка информации о файлах в диалоге

            } else if(requestCode == FILE_ATTACHMENT) { // Сохранить приложенный файл

                saveFile(permissions[1]); // Сохранение приложенного файла

            } else if(requestCode == FILE_SELECT_PHOTO) { // Выбрали фото профиля

                getProfilePhoto(); // Загрузить фото в профиль

            } else if(requestCode == DOWNLOAD) { // Скачать файл

                startDownload(permissions[1], permissions[2]); // Скачать файл

            }

        }

    }

    @Override
    public void onStop(){

        prepareFinish(); // Подготовка к выходу из приложения

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        prepareFinish(); // Подготовка к выходу из приложения

        super.onDestroy();

    }

    /**
     * ▪ AUTHENTICATION AND REGISTRATION
     */

    /**
     * Инициализация приложения
     */
    private void initApplication() {

        resources = getResources(); // Ресурсы
        locale = Locale.getDefault().getLanguage(); // Текущая локаль (язык)

        requestWindowFeature(Window.FEATURE_NO_TITLE); // Скрыть заголовок приложения
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // Полноэкранный режим
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Портретная ориентация экрана

        // Основная разметка с фоном

        layoutMain = new LinearLayout(this); // Выходной макет (всегда основной)
        layoutMain.setGravity(Gravity.CENTER);
        layoutMain.setOrientation(LinearLayout.VERTICAL);
        Drawable backgroundLayoutContent = ResourcesCompat.getDrawable(resources, R.drawable.background, null); // Изображение фона
        layoutMain.setBackground(backgroundLayoutContent);
        userPhotoContainer = new ImageView(this); // Фото профиля

        setContentView(layoutMain); // Устанавливаем выходной макет

        // Объект работы утилитарных функций

        utility = new Utility(this); // Объект для работы утилитарных функций

        // Получаем глобальные настройки приложения

        settings = utility.getSettings(new String[0]); // Получаем глобальные настройки приложения

        if(settings.isEmpty()) { // Не были сохранены

            // Значения по умолчанию

            final String notificationPeriod = resources.getString(R.string.notificationPeriod);

            Map<String, String> settings = new HashMap<String, String>() {
                {
                    put("versionCode", resources.getString(R.string.versionCode));
                    put("notificationTime", "0");
                    put("notificationPeriod", notificationPeriod);
                    put("restUrl", resources.getString(R.string.restUrl));
                    put("restEncoding", resources.getString(R.string.restEncoding));
                    put("restKey", resources.getString(R.string.restKey));
                    put("restModule", resources.getString(R.string.restModule));
                    put("restSessionName", resources.getString(R.string.restSessionName));

                    put("restSessionId", "");
                    put("restToken", "");
                    put("restTokenCipher", "");
                    put("userId", "");
                    put("storeToken", "");
                    put("rsaPrivate", "");
                    put("rsaPublic", "");
                    put("aes", "");
                }
            };

            this.settings = utility.setSettings(settings); // Сохраняем глобальные настройки приложения
        }

        // Заинатериализуем константы авторизации

        userId = settings.get("userId"); // Идентификатор текущего пользователя

        // Объект для защиты диалога

        cryptDialog = new Crypt(this, "AES");

        // Отправка на REST запроса на получение ключа для шифрованных сообщений

        sendRest("get_server_key","&l="+locale, false);

    }

    /**
     * Установка полученного REST ключа для шифрованных сообщений на сервер
     *
     * @param svResult - Результат запроса
     */
    private void setServerKey(String svResult) {

        try {

            JSONObject json = new JSONObject(svResult); // Преобразуем в объект для чтения

            serverKey = json.getString("server_key");
            userAgreement = json.getString("user_agreement");
            userAgreementPrivacy = json.getString("user_agreement_privacy");

        } catch (JSONException e) {

            Utility.setException(e);
            showError(); // Показать экран с ошибкой

        }

        String restToken = settings.get("restToken"); // Ключ сессии ключа авторизации

        if(restToken.equals("")) {

            getAuthentication(); // Показать интерфейс авторизации

        } else {

            // Установка ключей шифрования
            setCrypt("", "");

            Amessage.this.scheduleNotification(); // Настраиваем событие Notification сообщений на основе настроек приложения
            getMenu(); // Показать главное меню

        }

    }

    /**
     * Установка события Notification сообщений на основе настроек приложения
     */
    public void scheduleNotification(){

        Notice notice = new Notice(); // Объект для Notification

        notice.scheduleNotification(this, settings); // Устанавливаем событие Notification

    }

    /**
     * Показать интерфейс авторизации
     */
    private void getAuthentication() {

        setContentView(R.layout.authentication);

        // Уклдадываем созданный объект

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(utility.getWidthPercent(70), ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0,0,0,utility.toPxDp(10));

        // Логин

        final EditText login = findViewById(R.id.login);
        login.setText(loginStore); // Подставляем ранее введенный логин
        login.setLayoutParams(layoutParams);

        // Пароль

        final EditText password = findViewById(R.id.password);
        password.setLayoutParams(layoutParams);

        // Соглашение

        final CheckBox agreement = findViewById(R.id.agreement);
        agreement.setLayoutParams(layoutParams);
        agreement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View agreementClick) {

                if (agreement.isChecked()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Amessage.this);
                    builder.setTitle(resources.getString(R.string.agreementSubmit));
                    builder.setMessage(Utility.getSpanned(userAgreement + "\n\n\n---------\n\n\n" + userAgreementPrivacy));
                    builder.setPositiveButton(android.R.string.yes,(dialog, which) -> {});
                    builder.show();

                }

            }
        });

        // Подтверждение

        Button submit = findViewById(R.id.submit);
        submit.setLayoutParams(layoutParams);
        submit.setPadding(0,0,0,0);

        // Регистрация

        Button register = findViewById(R.id.register);
        register.setLayoutParams(layoutParams);
        register.setPadding(0,0,0,0);

        if(!serverKey.equals("")) { // Сервер ответил клиенту

            // Объект для шифрования

            final Crypt cryptSubmit = new Crypt(this, "RSA");
            Object[] keys = new Object[]{"", serverKey}; // Набор ключей для шифрования
            cryptSubmit.setKeys(keys);

            // Обработчик авторизации

            submit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Editable pass = password.getText(); // Сохраняем введенный пароль

                    if(login.getText().length() < 3 || pass.length() < 3 || !agreement.isChecked()) { // Логин и пароль меньше 3 символов или не согласен с соглашением

                        utility.showToast(resources.getString(R.string.required));

                    } else {

                        String loginSubmit = login.getText().toString(); // Значение поле логин
                        String passwordSubmit = pass.toString();
                        loginStore = loginSubmit;
                        passwordStore = passwordSubmit; // Для использовани при авторизации
                        isAuthentication = true; // Находимся на авторизации
                        String custom = ""; // Параметры для REST запроса

                        custom += "&login="+Uri.encode(loginSubmit); // Логин пользователя
                        custom += "&password="+cryptSubmit.encrypt(passwordSubmit); // Зашифрованный пароль пользователя

                        custom += "&mode=login"; // Режим авторизации

                        sendRest("get_authentication", custom, false); // Отправляем REST запрос для авторизации

                        // Задержка перед удалением пароля

                        new Handler().postDelayed(new Runnable() {
                            public void run() {

                                password.setText(""); // Удаляем пароль

                            }
                        }, 1000);

                    }

                }
            });

            // Обработчик регистрации

            register.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Editable pass = password.getText(); // Сохраняем введенный пароль

                    if(login.getText().length() < 3 || pass.length() < 3 || !agreement.isChecked()) { // Логин и пароль меньше 3 символов или не согласен с соглашением

                        utility.showToast(resources.getString(R.string.required));

                    } else {

                        String loginSubmit = login.getText().toString(); // Значение поле логин
                        String passwordSubmit = pass.toString();
                        loginStore = loginSubmit;
                        passwordStore = passwordSubmit; // Для использовани при авторизации
                        isAuthentication = true; // Находимся на авторизации
                        String custom = ""; // Параметры для REST запроса

                        // Создаем объект шифрования local

                        cryptRSAReg = new Crypt(Amessage.this, "RSA");
                        Object[] keys = cryptRSAReg.generateKeys(); // Генерируем ключи

                        custom += "&login="+Uri.encode(loginSubmit); // Логин пользователя
                        custom += "&password="+cryptSubmit.encrypt(passwordSubmit); // Зашифрованный пароль пользователя
                        custom += "&mode=register"; // Режим регистрации
                        custom += "&rsa_public_reg="+keys[1]; // Отправляем открытый ключ для получения токена. Текущий ключ одноразовый

                        sendRest("get_authentication", custom, false); // Отправляем REST запрос для регистрации

                        // Задержка перед удалением пароля

                        new Handler().postDelayed(new Runnable() {
                            public void run() {

                                password.setText(""); // Удаляем пароль

                            }
                        }, 1000);

                    }

                }
            });

        }

    }

    /**
     * Установка ключа авторизации
     *
     * @param svResult - Результат запроса
     */
    private void setAuthentication(String svResult) {

        try {

            JSONObject json = new JSONObject(svResult); // Преобразуем в объект для чтения

            userId = json.getString("user_id"); // Идентификатор текущего пользователя
            String mode = json.getString("mode"); // Режим (login или register)
            String token = json.getString("token"); // Зашифрованный токен пользователя
            final String password = json.getString("password"); // Пароль пользователя

            if(token.equals("")) {

                utility.showToast(resources.getString(R.string.authenticationError)); // Вывод сообщения об ошибке
                getAuthentication(); // Отмена авторизации

            } else { // Успешная авторизация

                crypt = new Crypt(this, "AES"); // Объект для шифрования AES
                Object[] keys = new Object[2]; // Набор ключей для шифрования
                String keyModeLogin = Utility.base64Encode(passwordStore.getBytes(),""); // Ключ из пароля
                keys[0] = keyModeLogin;
                keys[1] = "";
                crypt.setKeys(keys);
                passwordStore = ""; // Больше пароль нигде не используется, поэтому сразу стирается

                String token64; // Токен, расшифрованный локальным RSA
                String tokenModeLogin = null; // Расшифрованный токен

                if(mode.equals("login")) {

                    tokenModeLogin = crypt.decrypt(token); // Дешифруем ключ авторизации (стандартный AES)

                } else {

                    token64 = cryptRSAReg.decrypt(token); // Дешифруем ключ авторизации, используя локальный RSA
                    tokenModeLogin = crypt.decrypt(token64); // Дешифруем ключ авторизации, используя ключ AES
                    token = crypt.encrypt(tokenModeLogin); // Кодируем полученное значение в AES

                    // Запись пользователя в базу

                    final String finalToken = token;
                    final String time = Utility.getTimestamp(); // Текущее время
                    Database db = Database.insert(this, "user");
                    db.data(new HashMap<String, String>() {{

                        put("login",loginStore);
                        put("password",password);
                        put("email",(loginStore+"@"+loginStore+".ru").toLowerCase());
                        put("token",finalToken);
                        put("active","1");
                        put("block","0");
                        put("name","");
                        put("created",time);
                        put("online",time);

                    }}).execute(null, null,null);

                }

                final String tokenFinal = tokenModeLogin;
                final String tokenCipherFinal = token;

                // Добавляем информацию в файл настроек приложения

                settings = utility.setSettings(new HashMap<String, String>() {{

                    put("userId", userId);
                    put("restSessionId", json.getString("session_id"));
                    put("restToken", tokenFinal); // Ключ, для записи настроек приложения
                    put("restTokenCipher", tokenCipherFinal); // Зашифрованное значение, для отправки на сервер

                }}); // Сохраняем глобальные настройки приложения

                setCrypt(svResult, tokenCipherFinal); // шифрование

                scheduleNotification(); // Настраиваем событие Notification сообщений на основе настроек приложения

                setContentView(layoutMain); // Устанавливаем выходной макет

                getMenu(); // Показать главное меню

            }

        } catch (JSONException e) {

            Utility.setException(e);
            showError(); // Показать экран с ошибкой

        }

    }

    /**
     * Обработка ошибки авторизации
     *
     */
    public void setAuthenticationError() {

        logout(); // Сбрасываем настройки

        utility.showToast(resources.getString(R.string.authenticationError)); // Вывод сообщения об ошибке
        getAuthentication(); // Отмена авторизации

    }

    /**
     * ▪ MENU AND CONTENT
     */

    /**
     * Подготовка контейнера вывода информации и меню
     *
     */
    private void prepareOut() {

        // Выводимая (в центре) разметка (для текущего интерфейса)

        layoutContent = new LinearLayout(this); // Выходной макет (для текущего интерфейса)
        layoutContent.setGravity(Gravity.CENTER);
        layoutContent.setOrientation(LinearLayout.VERTICAL);
        layoutContent.setPadding(utility.getWidthPercent(1), 0,utility.getWidthPercent(1),0);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 12.0f);
        layoutContent.setLayoutParams(layoutParams);

        // Разметка для кнопок меню

        layoutParams =
                new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 1.0f);

        // Кнопка "Поиск"

        Button search = new Button(this);
        search.setBackgroundColor(Color.parseColor("#ffffff"));
        search.setLayoutParams(layoutParams);
        search.setPadding(0,0,0,0);

        // Кнопка "Сообщения"

        Button dialogs = new Button(this);
        dialogs.setBackgroundColor(Color.parseColor("#ffffff"));
        dialogs.setLayoutParams(layoutParams);
        dialogs.setPadding(0,0,0,0);

        // Кнопка "Профиль"

        Button profile = new Button(this);
        profile.setBackgroundColor(Color.parseColor("#ffffff"));
        profile.setLayoutParams(layoutParams);
        profile.setPadding(0,0,0,0);

        // Кнопка "Настройки"

        Button settings = new Button(this);
        settings.setLayoutParams(layoutParams);
        settings.setPadding(0,0,0,0);
        settings.setBackgroundColor(Color.parseColor("#ffffff"));

        // Кнопка "О приложении"

        Button info = new Button(this);
        info.setLayoutParams(layoutParams);
        info.setPadding(0,0,0,0);
        info.setBackgroundColor(Color.parseColor("#ffffff"));

        // Кнопка "Выход"

        Button exit = new Button(this);
        exit.setLayoutParams(layoutParams);
        exit.setPadding(0,0,0,0);
        exit.setBackgroundColor(Color.parseColor("#ffffff"));

        // События кнопок

        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                getSearch();

                }
        });

        dialogs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                getDialogs();

            }
        });

        profile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                getProfile();

            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                getSettings();

            }
        });

        info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                getInfo();

            }
        });

        exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                setExit();

            }
        });

        // Кнопки

        Drawable icon = ResourcesCompat.getDrawable(resources, R.drawable.search, null); // Изображение кнопки
        search.setBackground(icon);

        icon = ResourcesCompat.getDrawable(resources, R.drawable.dialogs, null); // Изображение кнопки
        dialogs.setBackground(icon);

        icon = ResourcesCompat.getDrawable(resources, R.drawable.profile, null); // Изображение кнопки
        profile.setBackground(icon);

        icon = ResourcesCompat.getDrawable(resources, R.drawable.settings, null); // Изображение кнопки
        settings.setBackground(icon);

        icon = ResourcesCompat.getDrawable(resources, R.drawable.info, null); // Изображение кнопки
        info.setBackground(icon);

        icon = ResourcesCompat.getDrawable(resources, R.drawable.exit, null); // Изображение кнопки
        exit.setBackground(icon);

        // Собираем панель управления

        layoutMenu = new LinearLayout(this); // Выходной макет (для текущего интерфейса)
        layoutMenu.setOrientation(LinearLayout.HORIZONTAL);

        layoutParams =
                new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        layoutMenu.setLayoutParams(layoutParams);
        layoutMenu.setBackgroundColor(Color.parseColor("#ffffff"));

        layoutMenu.addView(dialogs);
        layoutMenu.addView(search);
        layoutMenu.addView(profile);
        layoutMenu.addView(settings);
        layoutMenu.addView(info);
        layoutMenu.addView(exit);

    }

    /**
     * Создаем шифрование сообщений
     *
     * @param svResult - Результат запроса
     * @param token - Зашифрованный токен
     */
    private void setCrypt(String svResult, String token) {


        String tokenTemp = settings.get("restToken");
        if(tokenTemp == null) tokenTemp = "";
        crypt = new Crypt(this,"AES"); // Объект для шифрования
        cryptRSA = new Crypt(this,"RSA"); // Объект для шифрования
        Object[] keys = new Object[2]; // Набор ключей для шифрования
        Object[] keysRSAPair = new Object[2]; // Набор ключей RSA
        Object[] keysAES = new Object[2]; // Набор ключей для шифрования
        String keyModeLogin = Utility.base64Encode(tokenTemp.getBytes(),""); // Ключ из токена
        keys[0] = keyModeLogin;
        keys[1] = "";
        crypt.setKeys(keys);

        String storeToken = settings.get("storeToken");
        if(storeToken == null) storeToken = "";
        String privateKey; // Закрытый ключ RSA
        String privateKeyCipher = ""; // Закрытый ключ RSA шифрованный AES
        String publicKey; // Открытый ключ RSA
        String aesKey; // AES ключ

        String restToken = "";

        if(!svResult.equals("")) {

            try { //  Получаем значения из ответа сервера приложения

                JSONObject json = new JSONObject(svResult); // Преобразуем в объект для чтения

                privateKeyCipher = json.getString("rsa_private");
                publicKey = json.getString("rsa_public");
                aesKey = json.getString("aes");

            } catch (Exception e) {

                Utility.setException(e);

                privateKey = "";
                publicKey = "";
                aesKey = "";

            }

        } else {

            publicKey = "";
            aesKey = "";

        }

        if(!aesKey.equals("")) { // Ключи уже сохранены на сервере

            // Дешифруем сохраненные значения шифрования из ответа сервера

            privateKey = crypt.decrypt(privateKeyCipher);
            keysRSAPair[0] = privateKey;
            keysRSAPair[1] = publicKey;
            cryptRSA.setKeys(keysRSAPair);

            // Настраиваем объект шифрования AES

            keysAES[0] = cryptRSA.decrypt(aesKey);
            keysAES[1] = "";

            String finalTemp = tokenTemp;
            String finalPrivateKeyCipher = privateKeyCipher;
            String finalPublicKey = publicKey;
            String finalAesKey = aesKey;
            settings = utility.setSettings(new HashMap<String, String>() {{ // Сохраняем глобальные настройки приложения
                put("storeToken", finalTemp);
                put("rsaPrivate", finalPrivateKeyCipher);
                put("rsaPublic", finalPublicKey);
                put("aes", finalAesKey);
            }});

        } else {

            if(storeToken.equals("")||!storeToken.equals(tokenTemp)) { // Ключи нужно создать заново

                // Генерируем открытый и закрытый ключи RSA

                Object[] keysRSA = cryptRSA.generateKeys(); // Ключи RSA
                privateKey = (String)keysRSA[0]; // Закрытый ключ
                privateKeyCipher = crypt.encrypt(privateKey); // Закрытый ключ шифрованный AES
                publicKey = (String)keysRSA[1]; // Открытый ключ

                keysAES = crypt.generateKeys(); // Генерируем ключ AES
                aesKey = (String)keysAES[0]; // AES ключ
                aesKey = cryptRSA.encrypt(aesKey); // AES ключ шифрованный открытым ключом RSA

                String finalTemp = tokenTemp;
                String finalPrivateKeyCipher = privateKeyCipher;
                String finalPublicKey = publicKey;
                String finalAesKey = aesKey;
                settings = utility.setSettings(new HashMap<String, String>() {{ // Сохраняем глобальные настройки приложения
                    put("storeToken", finalTemp);
                    put("rsaPrivate", finalPrivateKeyCipher);
                    put("rsaPublic", finalPublicKey);
                    put("aes", finalAesKey);
                }});

                restToken += "&rsa_private=" + privateKeyCipher;
                restToken += "&rsa_public=" + publicKey;
                restToken += "&aes=" + aesKey;

            } else { // Ключи уже сохранены в локальных настройках

                // Дешифруем сохраненные значения шифрования из настроек

                privateKey = crypt.decrypt(settings.get("rsaPrivate"));
                keysRSAPair[0] = privateKey;
                keysRSAPair[1] = settings.get("rsaPublic");
                cryptRSA.setKeys(keysRSAPair);
                aesKey = cryptRSA.decrypt(settings.get("aes"));

                // Настраиваем объект шифрования AES

                keysAES[0] = aesKey;
                keysAES[1] = "";

            }

        }
        crypt.setKeys(keysAES);

        if(!restToken.equals("")||!token.equals("")) {

            restToken += "&token_cipher=" + token;
            sendRest("save_profile_crypt", restToken, false); // Отправляем ключи на сервер

        }

    }

    /**
     * Шифрование или расшифровка базы данных
     *
     * @param action - Действие (encrypt, decrypt)
     */
    public void protectDatabase(String action) {

        String dbName; // Название базы данных
        if(action.equals("encrypt")) { // Шифрование

            dbName = "database";

        } else { // Расшифровка

            dbName = "database_crypt";

        }

        File fileBase = getDatabasePath(dbName); // Получение файла базы данных
        String filePath = fileBase.getAbsolutePath(); // Путь базы данных

        try (InputStream in = new FileInputStream(new File(filePath))) { // Получить входной поток базы

            InputStream inCrypt;

            if(action.equals("encrypt")) { // Шифрование

                inCrypt = crypt.encryptFile(in);

            } else { // Расшифровка

                inCrypt = crypt.decryptFile(in);

            }

            try (OutputStream out = new FileOutputStream(action.equals("encrypt") ? filePath+"_crypt" : filePath.replace( "_crypt", "" ))) {

                byte[] buf = new byte[1024];
                int count;

                while ((count = inCrypt.read(buf)) != -1) {

                    out.write(buf, 0, count);

                }
            }

            in.close();

            // Удаление исходной базы

            new File(filePath).delete();

        } catch (Exception e) {

            Utility.setException(e);

        }

    }

    /**
     * Показать меню
     *
     */
    private void getMenu() {

        stopOperations(); // Остановка событий ожидания и операции

        if(layoutMenu == null) {

            this.prepareOut();
            layoutMain.addView(layoutContent);
            layoutMain.addView(layoutMenu);

        }

        // Заголовок меню

        TextView title = new TextView(this);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP,50);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        String titleText = resources.getString(R.string.appName);
        title.setText(titleText);

        // Заполняем контент

        layoutContent.removeAllViews(); // Для повторного вызова, когда нажимает кнопка главное меню
        layoutContent.addView(title);

    }

    /**
     * ▪ DIALOGS
     */

    /**
     * Показать диалоги
     *
     */
    private void getDialogs() {

        stopOperations(); // Остановка событий ожидания и операции

        isDialogs = true; // Находимся в разделе диалогов

        sendRest("get_dialogs", "", true); // Отправляем REST-запрос для получения списка диалогов

        setUpdateDialogs(); // Запустить таймер обновления диалогов

    }

    /**
     * Установить таймер обновления диалогов
     */
    private void setUpdateDialogs() {

        stopTimers(); // Остановка таймеров

        timerDialogs = new Timer();
        timerDialogs.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(() -> sendRest("get_dialogs", "", false)); // Отправляем REST-запрос для получени диалогов из основного потока

            }
        }, periodUpdateDialogs, periodUpdateDialogs);

    }

    /**
     * Показать диалоги пользователя
     *
     * @param svResult - Результат запроса
     */
    private void showDialogs(String svResult) {

        try {

            // Общий внутренний макет с содержимым

            LinearLayout dialogsContainerContent = new LinearLayout(this); // Внутреннее пространство диалогов (по центру)
            dialogsContainerContent.setOrientation(LinearLayout.VERTICAL);
            dialogsContainerContent.setGravity(Gravity.CENTER);

            // Заголовок диалогов

            TextView name = new TextView(this);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            name.setGravity(Gravity.CENTER);
            name.setTypeface(name.getTypeface(), Typeface.BOLD);
            String label = resources.getString(R.string.titleMessages);
            name.setText(label);

            JSONObject json = new JSONObject(svResult); // Преобразуем в объект для чтения

            if(json.length() != 0)

                // Заполняем контент

                for(int i = 0; i < json.length(); i++) {

                    String dialogKey = json.names().getString(i); // Диалог пользователя
                    String dialogPair = json.get(dialogKey).toString(); // Данные пары
                    JSONObject jsonDialog = new JSONObject(dialogPair); // Преобразуем в объект для чтения

                    String type = jsonDialog.getString("type"); // Тип сообщения
                    String online = jsonDialog.getString("online"); // Время последнего нахождения собеседника в сети
                    String flag = jsonDialog.getString("read"); // Флаг сообщения
                    String sender = jsonDialog.getString("sender"); // Собеседник
                    String photo = jsonDialog.getString("photo"); // Фото автора
                    String message = jsonDialog.getString("message"); // Сообщение
                    // Текст сообщения в том виде, в котором он входит в message
                    String messageRaw = jsonDialog.getString("message_raw");
                    // Ключ диалога, шифрованный RSA
                    String messageAes = jsonDialog.getString("message_aes");
                    String secure = jsonDialog.getString("secure"); // Шифрование

                    if(type.equals("text")) { // Текстовое сообщение

                        // Декодируем сообщение

                        String messageText = messageRaw;

                        if(secure.equals("crypt") && !messageAes.equals("")) { // Шифруемое сообщение

                            cryptDialog.setKeys(new Object[]{cryptRSA.decrypt(messageAes), ""}); // Достаем ключ диалога шифрованный RSA из ответа сервера
                            messageText = cryptDialog.decrypt(messageRaw); // Дешифруем сообщение

                        }

                        messageText = messageText.replace("\n", " ").replace("<br />", " ").replace("<br/>", " ").replace("<br>", " "); // Убираем переносы строк
                        if(messageText.length() > 50) {

                            messageText = messageText.substring(0, 49) + "…";

                        }
                        message = message.replace(messageRaw, messageText);

                    }

                    // Время статуса "в сети" для собеседника

                    String timeOnline = "offline"; // Не в сети

                    long currentTime = new Date().getTime() / 1000; // Текущее время (секунды)
                    if(currentTime - Long.parseLong(online) < 300) timeOnline = "online"; // В сети

                    // Добавляем собеседника

                    LinearLayout.LayoutParams layoutParams =
                            new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, utility.toPxDp(2), 0, utility.toPxDp(2));

                    LinearLayout dialogsPair = new LinearLayout(this); // Отдельная пара диалогов
                    dialogsPair.setOrientation(LinearLayout.HORIZONTAL);
                    dialogsPair.setGravity(Gravity.CENTER_VERTICAL);
                    dialogsPair.setPadding(utility.toPxDp(3),utility.toPxDp(3),utility.toPxDp(3),utility.toPxDp(3));
                    dialogsPair.setLayoutParams(layoutParams);
                    dialogsPair.setBackgroundColor(Color.parseColor("#e3daff"));
                    dialogsPair.setBackgroundResource(R.drawable.rectangle_violet);
                    dialogsPair.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            isDialog = true; // Находимся на диалоге
                            dialogId = sender; // Открываемый диалог
                            prepareCrypt(sender); // Подготовка шифрования, по ее завершении откроется диалог

                            // Буфер текущего действия

                            bufferData = new HashMap<String, String>() {
                                {
                                    put("method", "getDialog");
                                }};

                        }

                    });

                    // online - offline

                    layoutParams =
                            new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1.0f);

                    TextView onlineMark = new TextView(this);
                    onlineMark.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
                    onlineMark.setText("•");
                    onlineMark.setGravity(Gravity.BOTTOM);
                    onlineMark.setTextColor(Color.parseColor(timeOnline.equals("online") ? "#2cab47" : "#aaaaaa"));
                    onlineMark.setLayoutParams(layoutParams);
                    dialogsPair.addView(onlineMark);

                    // Фото

                    LinearLayout.LayoutParams layoutParamsPhoto = new LinearLayout.LayoutParams(utility.toPxDp(50), utility.toPxDp(50));
                    layoutParamsPhoto.setMargins(utility.toPxDp(3), 0,0,0);

                    ImageView userPhoto = new ImageView(this); // Фото пользователя
                    userPhoto.setLayoutParams(layoutParamsPhoto);
                    getPhoto(userPhoto, photo, "none");
                    dialogsPair.addView(userPhoto);

                    // message

                    layoutParams =
                            new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 15.0f);
                    layoutParams.setMargins(utility.toPxDp(5), 0,0,0);

                    TextView messageText = new TextView(this);
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                    messageText.setGravity(Gravity.START);
                    messageText.setText(Utility.getSpanned(message));
                    messageText.setPadding(utility.toPxDp(5),utility.toPxDp(2),utility.toPxDp(5),utility.toPxDp(2));
                    messageText.setBackgroundColor(Color.parseColor(flag.equals("1") ? "#e3daff" : "#d3caef"));
                    messageText.setBackgroundResource(flag.equals("1") ? R.drawable.rectangle_violet_no_stroke : R.drawable.rectangle_violet_plus);
                    messageText.setLayoutParams(layoutParams);
                    dialogsPair.addView(messageText);

                    // Удаление диалога

                    layoutParams =
                            new LinearLayout.LayoutParams(0, utility.toPxDp(50), 2.0f);

                    TextView deleteDialog = new TextView(this);
                    deleteDialog.setTextSize(TypedValue.COMPLEX_UNIT_SP,60);
                    deleteDialog.setText("-");
                    deleteDialog.setGravity(Gravity.BOTTOM);
                    deleteDialog.setTextColor(Color.parseColor("#aaaaaa"));
                    deleteDialog.setPadding(utility.toPxDp(5), 0, utility.toPxDp(5), 0);
                    deleteDialog.setLayoutParams(layoutParams);

                    deleteDialog.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(Amessage.this);
                            builder.setTitle(resources.getString(R.string.deleteDialog));
                            builder.setPositiveButton(android.R.string.yes,(dialog, which) -> {

                                dialogId = sender; // Диалог, который удаляется

                                String custom = ""; // Параметры для REST запроса
                                custom += "&recipient="+ dialogId; // Собеседник
                                sendRest("delete_dialog", custom, false); // Отправляем REST-запрос на удаление диалога

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {

                                        sendRest("get_dialogs", "", true); // Отправляем REST-запрос для получени диалогов

                                    }
                                }, 100);

                            });
                            builder.setNegativeButton(android.R.string.no,null);
                            builder.show();

                        }
                    });

                    dialogsPair.addView(deleteDialog);

                    dialogsContainerContent.addView(dialogsPair);

                }
            else { // Данные отсутсвуют

                String noData = resources.getString(R.string.noData);
                dialogsContainerContent.addView(utility.getTextView(noData));

            }

            ScrollView dialogsContainer = new ScrollView(this); // Основной контейнер для диалогов пользователя
            dialogsContainer.addView(dialogsContainerContent);
            dialogsContainer.post(() -> dialogsContainer.fullScroll(ScrollView.FOCUS_UP)); // Прокручиваем диалоги сразу вверх

            // Заполняем контент

            layoutContent.removeAllViews(); // Для повторного вызова, когда нажимает кнопка главное меню
            layoutContent.addView(name);
            layoutContent.addView(dialogsContainer);

        } catch (JSONException e) {

            Utility.setException(e);
            showError(); // Показать экран с ошибкой

        }

    }

    /**
     * Подготовка шифрования
     *
     * @param other - Открываемый диалог
     */
    private void prepareCrypt(String other) {

        String custom = ""; // Параметры для REST запроса
        custom += "&id="+ other; // Собеседник
        sendRest("prepare_crypt", custom, false); // Отправляем REST запрос на подготовку шифрования

    }

    /**
     * Результат подготовки шифрования диалога
     *
     * @param svResult - Результат запроса
     */
    private void prepareCryptResult(String svResult) {

        try {

            JSONObject json = new JSONObject(svResult); // Преобразуем в объект для чтения

            String aesOther = json.getString("aes_other"); // Ключ диалога (зашифрованный моим открытым ключом)
            String id = json.getString("id"); // Другой пользователь
            if(aesOther.equals("")) { // Отсутствует ключ диалога

                // Запись логина в базу для синхронизации

                Database db = Database.select(this, "userMap");
                db.where("login = ?", new String[]{json.getString("login")});
                db.execute("prepareCryptResultLogin", null, null);

                String custom = ""; // Параметры для REST запроса
                String aesKeyOther; // Ключ AES
                String aesOtherCipher = ""; // Ключ диалога, шифрованный ключом собеседника

                // Генерируем ключ

                Object[] keysAESObject = cryptDialog.generateKeys();
                aesKeyOther = (String)keysAESObject[0];

                // Шифруем ключ своим ключом RSA

                String aesMyCipher = cryptRSA.encrypt(aesKeyOther);

                // Шифруем ключ открытым ключом собеседника

                Crypt cryptRSAOther = new Crypt(this,"RSA"); // Объект для шифрования RSA

                aesOther = json.getString("rsa_public"); // Открытый ключ собеседника

                // Шифрование

                if(!aesOther.equals("")) {

                    cryptRSAOther.setKeys(new Object[]{"", json.getString("rsa_public")});
                    aesOtherCipher = cryptRSAOther.encrypt(aesKeyOther);

                }

                // Параметры для REST запроса

                custom += "&id="+ id; // Собеседник
                custom += "&aes_other="+ aesOtherCipher; // Ключ диалога для собеседника
                custom += "&aes_other_my="+ aesMyCipher; // Ключ диалога для меня

                sendRest("save_profile_crypt", custom, false); // Отправляем REST-запрос на сохранение ключей диалога

                // Вносим ключ диалога в профиль пользователя

                // Получаем профиль из базы

                Database dbUser = Database.select(Amessage.this, "user");
                dbUser.where("_id = ?", new String[]{userId});
                LinkedHashMap data = (LinkedHashMap)dbUser.execute(null, null, "sync"); // Результат работы базы
                LinkedHashMap value = (LinkedHashMap)data.get(0); // Выбранное значение из таблицы

                // Получаем данные профиля

                JSONObject userData; // Данные профиля пользователя

                if(value == null || "".equals(value.get("data"))) { // Значение не найдено или данные профиля пусты

                    userData = new JSONObject();

                } else {

                    String userDataString = (String)value.get("data");
                    userData = new JSONObject(userDataString);

                }

                JSONObject aesOthers = new JSONObject(userData.optString("aes_others", "{}")); // Ключи всех диалогов
                aesOthers.put(id, aesMyCipher);
                userData.put("aes_others", aesOthers.toString());

                // Сохраняю

                Database db1 = Database.update(this, "user");
                db1.data(new HashMap<String, String>() {{

                    put("data", userData.toString());

                }});

                db1.where("_id = ?", new String[]{userId});
                db1.execute(null, null, "sync");

            } else { // Ключ диалога успешно получен

                // Дешифруем ключ

                aesOther = cryptRSA.decrypt(aesOther);
                cryptDialog.setKeys(new Object[]{aesOther, ""});

            }

            if(!bufferData.isEmpty()) { // Есть буфер для запуска процесса

                if(bufferData.get("method").equals("getDialog")) {

                    // Открываем диалог

                    sendRest("get_dialog", "&recipient=" + id, true); // Отправляем REST-запрос на открытие диалога

                } else if(bufferData.get("method").equals("getSearchWriteSend")) {

                    getSearchWriteSend(); // Отправка сообщения из поиска

                }

                bufferData.clear(); // Очищаем буфер

            }

        } catch (Exception e) {

            Utility.setException(e);

        }

    }

    /**
     * Запрос из порожденной операции метода prepareCryptResult
     *
     * @param result
     * @param taskData
     */
    public void prepareCryptResultLogin(Object result, Object[] taskData) {

        LinkedHashMap data = (LinkedHashMap)result; // Все данные запроса
        LinkedHashMap value = (LinkedHashMap)data.get(0); // Данные строки для идентификатора

        if(value == null) { // Значение не найдено

            // Запись логина в базу для синхронизации

            String[] fields = (String[])taskData[3]; // Поля запроса
            final String login = fields[0];
            Database db = Database.insert(this, "userMap");
            db.data(new HashMap<String, String>() {{

                put("login", login);

            }});

            db.execute(null, null,null);

        }

    }

    /**
     * Показать диалог
     *
     * @param svResult - Результат запроса
     */
    private void showDialog(String svResult) {

        try {

            layoutMessages = new LinearLayout(this); // Блок сообщений
            layoutMessages.setOrientation(LinearLayout.VERTICAL);

            JSONObject json = new JSONObject(svResult); // Преобразуем в объект для чтения

            renderMessages(json); //Рендер сообщений

            String interlocutorName = json.getString("interlocutor_name"); // Имя собеседника
            String interlocutorOnline = json.getString("interlocutor_online"); // Дата последнего нахождения собеседника в сети
            String interlocutorOnlineDate = Utility.getDate(json.getString("interlocutor_online")); // Показываем, когда собеседник был онлайн
            String ban = json.getString("ban"); // Флаг внесения собеседника в черный список

            // Время статуса "в сети" для собеседника

            String timeOnline = "offline"; // Не в сети

            long currentTime = new Date().getTime() / 1000; // Текущее время (секунды)
            if(currentTime - Long.parseLong(interlocutorOnline) < 300) timeOnline = "online"; // В сети

            // userName

            TextView name = new TextView(this);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            name.setTextColor(Color.parseColor("#555555"));
            name.setGravity(Gravity.CENTER);
            name.setTypeface(name.getTypeface(), Typeface.BOLD);
            name.setText(interlocutorName);

            // online - offline

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, utility.toPxDp(25));
            layoutParams.setMargins(0, -utility.toPxDp(8), utility.toPxDp(3), 0);

            TextView online = new TextView(this);
            online.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
            online.setGravity(Gravity.CENTER);
            online.setTextColor(Color.parseColor("#ffffff"));
            online.setLayoutParams(layoutParams);
            online.setText("•");
            online.setTextColor(Color.parseColor(timeOnline.equals("online") ? "#2cab47" : "#aaaaaa"));

            // interlocutorOnline

            TextView interlocutorOnlineTextView = new TextView(this);
            interlocutorOnlineTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            interlocutorOnlineTextView.setGravity(Gravity.CENTER);
            layoutParams =
                    new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, utility.toPxDp(25));
            interlocutorOnlineTextView.setLayoutParams(layoutParams);
            interlocutorOnlineTextView.setText(interlocutorOnlineDate);

            LinearLayout userOnline = new LinearLayout(this);
            userOnline.setOrientation(LinearLayout.HORIZONTAL);
            userOnline.setGravity(Gravity.CENTER);
            userOnline.addView(online);
            userOnline.addView(interlocutorOnlineTextView);

            // Перемещаем userName и userOnline

            LinearLayout userInfo = new LinearLayout(this);
            userInfo.setOrientation(LinearLayout.VERTICAL);
            layoutParams =
                    new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 15.0f);
            userInfo.setLayoutParams(layoutParams);
            userInfo.setGravity(Gravity.CENTER);
            userInfo.addView(name);
            userInfo.addView(userOnline);

            LinearLayout userTouch = new LinearLayout(this);
            userTouch.setOrientation(LinearLayout.VERTICAL);
            layoutParams =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            userTouch.setLayoutParams(layoutParams);

            // Меню диалога

            layoutParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            layoutParams.setMargins(0,0, utility.toPxDp(5), 0);

            TextView touchBack = new TextView(this);
            touchBack.setLayoutParams(layoutParams);
            touchBack.setPadding(utility.toPxDp(5),0,utility.toPxDp(5),0);
            touchBack.setBackgroundResource(R.drawable.menu_symbol);
            PopupMenu popup = new PopupMenu(this, touchBack);
            popup.getMenu().add(Menu.FIRST, 1, 1, resources.getString(ban.equals("1") ? R.string.menuUnban : R.string.menuBan));
            popup.getMenu().add(Menu.FIRST, 2, 2, resources.getString(R.string.menuAbuse));

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    String custom = ""; // Параметры для REST запроса
                    custom += "&id=" + dialogId; // Собеседник

                    String actionMode; // Действие режима

                    switch (item.getItemId()) {
                        case 1:

                            actionMode = item.getTitle().toString().equals(resources.getString(R.string.menuUnban)) ? "unban" : "ban";
                            custom += "&mode=" + actionMode;
                            sendRest("set_ban", custom, false); // Отправляем REST запрос на блокировку или разблокировку собеседника

                            if(actionMode.equals("ban")) {

                                item.setTitle(resources.getString(R.string.menuUnban));
                                utility.showToast(resources.getString(R.string.banSuccess));

                            } else {

                                item.setTitle(resources.getString(R.string.menuBan));
                                utility.showToast(resources.getString(R.string.banCancel));

                            }

                            return true;
                        case 2:
                            sendRest("send_abuse", custom, false); // Отправляем REST запрос на жалобу
                            utility.showToast(resources.getString(R.string.abuseSuccess));
                            return true;
                    }
                    return false;
                }
            });
            touchBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    popup.show();

                }
            });

            LinearLayout userTop = new LinearLayout(this); // Верхняя панель диалога
            userTop.setOrientation(LinearLayout.HORIZONTAL);
            userTop.setGravity(Gravity.CENTER);
            layoutParams =
                    new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 2.0f);
            userTop.setLayoutParams(layoutParams);

            userTop.addView(userTouch);
            userTop.addView(userInfo);
            userTop.addView(touchBack);

            // Добавляем диалоги

            dialogs = new ScrollView(this); // Самый большой блок
            dialogs.post(() -> dialogs.fullScroll(ScrollView.FOCUS_DOWN)); // Прокручиваем диалоги сразу вниз
            dialogs.addView(layoutMessages);

            LinearLayout messages = new LinearLayout(this); // Внутреннее пространство диалогов (по центру)
            messages.setOrientation(LinearLayout.VERTICAL);
            messages.setGravity(Gravity.CENTER);
            layoutParams =
                    new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 16.0f);
            messages.setLayoutParams(layoutParams);
            messages.addView(dialogs);

            // Панель управления диалога

            // fileMy

            layoutParams =
                    new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            layoutParams.setMargins(utility.toPxDp(5), 0,0,0);

            LinearLayout fileMyContainer = new LinearLayout(this);
            fileMyContainer.setOrientation(LinearLayout.HORIZONTAL);
            fileMyContainer.setLayoutParams(layoutParams);
            fileMyContainer.setGravity(Gravity.CENTER);

            file = new Button(this); // Отправить файл
            Drawable icon = ResourcesCompat.getDrawable(resources, R.drawable.file, null); // Изображение кнопки
            file.setBackground(icon);
            file.setGravity(Gravity.BOTTOM);
            file.setLayoutParams(new LinearLayout.LayoutParams(utility.toPxDp(23), utility.toPxDp(23)));
            file.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    showDialogFiles(); // Выбрать файлы

                }
            });
            fileMyContainer.addView(file);

            fileCount = new TextView(this); // Количество выбранных файлов
            fileCount.setTextSize(TypedValue.COMPLEX_UNIT_SP,8);
            fileCount.setGravity(Gravity.TOP);
            fileCount.setTextColor(Color.parseColor("#cc0000"));
            fileCount.setLayoutParams(new LinearLayout.LayoutParams(utility.toPxDp(10), LinearLayout.LayoutParams.WRAP_CONTENT));
            fileCount.setTypeface(fileCount.getTypeface(), Typeface.BOLD);
            fileMyContainer.addView(fileCount);

            // Поле ввода сообщения

            final EditText myDialogNewMessage = new EditText(this);
            myDialogNewMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
            myDialogNewMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            myDialogNewMessage.setHint(resources.getString(R.string.message));
            myDialogNewMessage.setMaxHeight(utility.toPxDp(85));
            layoutParams =
                    new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 5.0f);
            myDialogNewMessage.setLayoutParams(layoutParams);

            messageNewSubmit = new Button(this);
            messageNewSubmit.setText(">");
            messageNewSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP,40);
            messageNewSubmit.setTextColor(Color.parseColor("#cccccc"));
            messageNewSubmit.setBackground(null);
            messageNewSubmit.setGravity(Gravity.BOTTOM);
            layoutParams =
                    new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            messageNewSubmit.setLayoutParams(layoutParams);

            progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyleSmall);
            layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            progressBar.setLayoutParams(layoutParams);
            progressBar.setVisibility(View.VISIBLE);

            messageNewSubmit.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    String messageText = myDialogNewMessage.getText().toString().trim();
                    if(messageText.length() >= 1) {

                        String custom = ""; // Параметры для REST запроса

                        // Убираем разметку HTML

                        messageText = Utility.stripHtml(messageText);

                        // Шифруем сообщение

                        String flagSecure = "crypt"; // Флаг шифруемого сообщения
                        messageText = cryptDialog.encrypt(messageText); // Зашифрованное сообщение

                        // Отправляем сообщение

                        custom += "&recipient="+ dialogId; // Собеседник
                        custom += "&message="+messageText; // Сообщение
                        custom += "&secure="+ flagSecure; // Параметры шифрования

                        sendRest("send_message",custom,false); // Отправляем REST запрос на отправку сообщения

                        myDialogNewMessage.setText(""); // Очищаем сообщение

                        // Сохраняем сообщение в базе

                        final String finalMessageText = messageText;
                        saveMessage(new LinkedHashMap<String,String>() {{

                            put("sender",userId);
                            put("recipient",dialogId);
                            put("type","text");
                            put("content",finalMessageText);

                        }});

                    }

                    if(filesCount != 0) { // Выбраны файлы

                        // Блокируем кнопку file на время отправки

                        file.setEnabled(false);

                        // Убираем кнопку messageNewSubmit

                        layoutControl.removeView(messageNewSubmit);

                        // Подставляем progressBar

                        layoutControl.addView(progressBar);

                        // Отправляем данные в новом потоке
                        Object[] files = new Object[]{filesUris};

                        asyncPhoto = new Async<>(Amessage.this); // Асинхронный поток
                        asyncPhoto.execute("showDialogFilesUpload", "showDialogFilesUploadResult", files);

                        // Очищаем параметры файлов

                        filesUris = new ArrayList<Uri>();
                        filesCount = 0;
                        fileCount.setText("");

                    }

                }
            });

            // MyDialogPanel

            layoutControl = new LinearLayout(this); // Панель управления диалога
            layoutControl.setOrientation(LinearLayout.HORIZONTAL);
            layoutControl.setGravity(Gravity.CENTER_VERTICAL);

            layoutParams =
                    new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 3.0f);
            layoutControl.setLayoutParams(layoutParams);
            layoutControl.addView(fileMyContainer);
            layoutControl.addView(myDialogNewMessage);
            layoutControl.addView(messageNewSubmit);

            // Собираем диалог

            layoutContent.removeAllViews(); // Для повторного вызова, когда нажимает кнопка главное меню
            layoutContent.addView(userTop);
            layoutContent.addView(messages);
            layoutContent.addView(layoutControl);

            setUpdateDialog(); // Запустить таймер обновления диалога

        } catch (JSONException e) {

            Utility.setException(e);
            showError(); // Показать экран с ошибкой

        }

    }

    /**
     * Вывод сообщений диалога
     *
     * @param json - данные диалога
     */
    private void renderMessages(JSONObject json) {

        try {

            JSONObject jsonDialog = json.getJSONObject("messages"); // Преобразуем в объект для чтения

            senderPhoto = null; // Сбрасываем фото отправителя
            recipientPhoto = null; // Сбрасываем фото получателя
            getPhoto(null, json.getString("sender_photo"), "sender"); // Получаем фото отправителя диалога
            getPhoto(null, json.getString("recipient_photo"), "recipient"); // Получаем фото получателя диалога

            // Отступ для фото

            LinearLayout.LayoutParams layoutParamsPhoto = new LinearLayout.LayoutParams(utility.toPxDp(50), utility.toPxDp(50));
            layoutParamsPhoto.setMargins(utility.toPxDp(5), utility.toPxDp(5), 0, utility.toPxDp(5));

            if(jsonDialog.length() != 0)

                // Заполняем контент

                for(int i = 0; i < jsonDialog.length(); i++) {

                    String dialogId = jsonDialog.names().getString(i); // Сообщение пользователя
                    String dialogPair = jsonDialog.get(dialogId).toString(); // Данные пары
                    JSONObject jsonDialogMessage = new JSONObject(dialogPair); // Преобразуем в объект для чтения

                    String type = jsonDialogMessage.getString("type"); // Тип сообщения
                    String link = jsonDialogMessage.getString("link");
                    String flag = jsonDialogMessage.getString("read"); // Флаг сообщения (прочитано или непрочитано)
                    String messageFlag = jsonDialogMessage.getString("initiator"); // Чьё это сообщение (sender или recipient)
                    String message = jsonDialogMessage.getString("message"); // Сообщение
                    // Текст сообщения в том виде, в котором он входит в message
                    String messageRaw = jsonDialogMessage.getString("message_raw");
                    String secure = jsonDialogMessage.getString("secure"); // Шифрование

                    String modeCrypt = "crypt"; // Режим сообщения для скачивания файлов

                    if(!messageFlag.equals("recipient") && cryptDialog != null) modeCrypt = "interlocutor"; // Режим шифрования собеседника

                    if(type.equals("text")) { // Текстовое сообщение

                        // Декодируем сообщение

                        if(secure.equals("crypt")) message = message.replace(messageRaw, cryptDialog.decrypt(messageRaw)); // Дешифруем сообщение

                    }

                    if(flag.equals("0")) updateDialog = true; // При следующем обновлении диалог будет перерисован полностью

                    // Разметка

                    LinearLayout.LayoutParams layoutParams =
                            new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, utility.toPxDp(2), 0, utility.toPxDp(2));

                    LinearLayout dialogPairMessage = new LinearLayout(this); // Отдельное сообщение

                    dialogPairMessage.setOrientation(LinearLayout.HORIZONTAL);
                    dialogPairMessage.setGravity(Gravity.CENTER_VERTICAL);
                    dialogPairMessage.setLayoutParams(layoutParams);
                    dialogPairMessage.setBackgroundColor(Color.parseColor("#e3daff"));
                    dialogPairMessage.setBackgroundResource(R.drawable.rectangle_violet);

                    // Аватар

                    ImageView avatar = new ImageView(this);
                    avatar.setLayoutParams(layoutParamsPhoto);

                    // Обработчик на получение фото

                    final Handler handler = new Handler(); // Таймер
                    final Runnable r = new Runnable() {
                        public void run() {

                            Bitmap bitmapAvatar = messageFlag.equals("sender") ? senderPhoto : recipientPhoto;
                            RoundedBitmapDrawable roundedAvatar;

                            // Оболочка (круглый вид)

                            roundedAvatar = RoundedBitmapDrawableFactory.create(resources, bitmapAvatar);
                            roundedAvatar.setCircular(true);
                            roundedAvatar.setAntiAlias(true);

                            avatar.setImageDrawable(roundedAvatar);
                            avatar.setBackgroundResource(R.drawable.oval);

                        }
                    };

                    // Фото устанавливается с задержкой, пока оно загружается

                    handler.postDelayed(r, 500);

                    dialogPairMessage.addView(avatar);

                    // Контейнер для текста сообщения

                    LinearLayout.LayoutParams layoutParamsMessage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsMessage.setMargins(utility.toPxDp(5), utility.toPxDp(5), utility.toPxDp(5), utility.toPxDp(5));

                    // Сообщение

                    final String finalModeCrypt = modeCrypt;

                    TextView messageText = new TextView(this);
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                    messageText.setText(Utility.getSpanned(message));
                    messageText.setPadding(utility.toPxDp(5),utility.toPxDp(2),utility.toPxDp(5),utility.toPxDp(2));
                    messageText.setBackgroundColor(Color.parseColor(flag.equals("1") ? "#e3daff" : "#d3caef"));
                    messageText.setBackgroundResource(flag.equals("1") ? R.drawable.rectangle_violet_no_stroke : R.drawable.rectangle_violet_plus);

                    messageText.setLayoutParams(layoutParamsMessage);

                    if(!link.equals("")) { // Обработчик на скачивание файла

                        messageText.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {

                                startDownload(link, finalModeCrypt);

                            }
                        });
                    }

                    dialogPairMessage.addView(messageText);

                    layoutMessages.addView(dialogPairMessage);

                }
            else { // Данные отсутсвуют

                String noData = resources.getString(R.string.noData);
                layoutMessages.addView(utility.getTextView(noData));

            }

        } catch (JSONException e) {

            Utility.setException(e);
            showError(); // Показать экран с ошибкой

        }

    }

    /**
     * Выбрать файлы для отправки в диалоге
     *
     */
    public void showDialogFiles() {

        // Запрос разрешений

        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        boolean getAccess = utility.checkPermission(permissions, FILE_SELECT);

        if(getAccess) {

            filesUris = new ArrayList<Uri>();
            filesCount = 0;
            fileCount.setText("");

            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // Выбор нескольких файлов

            }

            startActivityForResult(Intent.createChooser(intent, resources.getString(R.string.selectFiles)), FILE_SELECT);

        }

    }

    /**
     * Загрузка информации о файлах в диалоге
     *
     * @param resultData - информация о файлах
     */
    public void showDialogFilesAttach(Intent resultData){

        filesUris = new ArrayList<Uri>();

        if(resultData != null) {

            if(resultData.getClipData() != null) {

                for (int i = 0; i < resultData.getClipData().getItemCount(); i++) {

                    ClipData.Item item = resultData.getClipData().getItemAt(i);
                    Uri uri = item.getUri();
                    filesUris.add(uri);

                }

            } else {

                Uri uri = resultData.getData();
                filesUris.add(uri);

            }

        }

        filesCount = filesUris.size();
        if(filesCount != 0) {

            fileCount.setText(String.valueOf(filesCount));

        } else {

            fileCount.setText("");

        }

        setUpdateDialog(); // Запустить таймер обновления диалога

    }

    /**
     * Отправка файлов в диалог
     *
     * @params args - переменная передаваемых параметров
     */
    public String showDialogFilesUpload(Object[] args) {

        String setPhotoResult = ""; // Ответ сервера

        try { // Загрузка файлов на сервер

            RequestMulti multipart = new RequestMulti(settings.get("restUrl"), settings.get("restEncoding"));
            multipart.addFormField("version_code", settings.get("versionCode"));
            multipart.addFormField("key", settings.get("restKey"));
            multipart.addFormField("module", settings.get("restModule"));
            multipart.addFormField(settings.get("restSessionName"), settings.get("restSessionId"));
            multipart.addFormField("token", settings.get("restTokenCipher"));
            multipart.addFormField("method", "send_message");
            multipart.addFormField("recipient",dialogId);
            multipart.addFormField("secure", "crypt");

            ArrayList<Uri> filesUris = (ArrayList<Uri>)args[0]; // Файлы для отправки

            int uriSize = filesUris.size();

            for(int i = 0; i < uriSize; i++) {

                final Uri uriTemp = filesUris.get(i);
                final InputStream insIn = getContentResolver().openInputStream(uriTemp);
                String name = utility.getFileName(uriTemp);

                InputStream ins = cryptDialog.encryptFile(insIn);

                // Файл сохраняется во временной папке, пока не известен идентификатор сообщения

                final File fileToWrite = new File(getFilesDir() + "/message/" + userId + "/-/");
                final File fileTarget = new File(fileToWrite, name);
                final String filesPathTemp = fileTarget.getPath();
                boolean mkdir = true;
                if (!fileToWrite.exists()) mkdir = fileToWrite.mkdirs(); // Создаем папку

                boolean insideFolder = fileTarget.getCanonicalPath().startsWith(fileToWrite.getCanonicalPath() + File.separator);

                if(mkdir && insideFolder) {

                    // Сохраняем файл в хранилище

                    try (OutputStream output = new FileOutputStream(filesPathTemp)) {

                        byte[] buffer = new byte[1024];
                        int bytesReadWrite;
                        while ((bytesReadWrite = ins.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesReadWrite);
                        }

                    }

                    // Сохраняем сообщение в базе

                    saveMessage(new LinkedHashMap<String,String>() {{

                        put("sender",userId);
                        put("recipient",dialogId);
                        put("type","file");
                        put("content",filesPathTemp);

                    }});

                }

                if (ins.markSupported()) ins.reset(); // Возвращаем поток в начало для отправки
                multipart.addFilePart("file_" + i, ins, name); // Добавляем файл для отправки

            }

            setPhotoResult = multipart.finish(); // Дожидаемся ответа сервера

        } catch (Exception e) {

            Utility.setException(e);

        }

        return setPhotoResult;
    }

    /**
     * Завершение отправки файлов в диалог
     *
     * @params args[] - массив переданный при создании асинхронного потока
     * @obj - Ответ сервера
     */
    public void showDialogFilesUploadResult(Object[] args, Object obj) {

        // Разблокируем кнопку file

        file.setEnabled(true);

        // Убираем progressBar

        layoutControl.removeView(progressBar);

        // Подставляем кнопку messageNewSubmit

        layoutControl.addView(messageNewSubmit);

        String result = (String)obj;
        updateDialog(result);

    }

    /**
     * Начать скачивание
     *
     * @params link - ссылка на файл
     * @params mode - режим шифрования
     */
    public void startDownload(String link, String mode) {

        // Запрос разрешений

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,link,mode};
        boolean getAccess = utility.checkPermission(permissions, DOWNLOAD);

        if(getAccess) {

            try {

                utility.downloadFile(link, cryptDialog);

            } catch (Exception e) {

                Utility.setException(e);
                utility.showToast(resources.getString(R.string.error)); // Вывод сообщения об ошибке

            }

        }

    }

    /**
     * Сохранение сообщения
     *
     * @params values - Значения для записи в базу данных
     */
    public void saveMessage(LinkedHashMap<String,String> values) {

        String type = values.get("type");

        // Вставляем данные в таблицу сообщений

        String callBack = null;
        if(type.equals("file")) callBack = "saveMessageId";
        Database db = Database.insert(this, "message");
        db.data(new HashMap<String, String>() {{

            put("sender",values.get("sender"));
            put("recipient",values.get("recipient"));
            put("recipients","");
            put("data","");
            put("created",Utility.getTimestamp());
            put("type", type);
            put("length","0");
            put("content",values.get("content"));

        }});

        db.execute(callBack, null, null);

    }

    /**
     * Получение сохраненного сообщения с файлом по идентификатору вставленной строки
     *
     * @param result - Идентификатор вставленной строки
     * @param bufferData - Настройки асинхронного потока
     */
    public void saveMessageId(Object result, Object[] bufferData) {

        final String idMessage = String.valueOf(result);

        // Выбираем локальное хранение

        Database db = Database.select(this, "message");
        db.data(new HashMap<String, String>() {{ // Выбираемые поля

            put("0","_id");
            put("1","content");

        }});
        db.where("_id = ?", new String[]{idMessage});
        db.execute("saveMessageIdResult", null, null);

    }

    /**
     * Перенос файла в папку сообщения
     *
     * @param result - Результат создания асинхронного потока
     * @param bufferData - Настройки асинхронного потока
     */
    public void saveMessageIdResult(Object result, Object[] bufferData) {

        LinkedHashMap data = (LinkedHashMap)result; // Все данные запроса
        LinkedHashMap value = (LinkedHashMap)data.get(0); // Данные строки для идентификатора
        String id = (String)value.get("_id"); // Идентификатор полученного сообщения
        String idUrl = "/"+id+"/";
        String content = (String)value.get("content");

        String contentNew = content.replace("/-/", idUrl);
        String pathBefore = content.substring(0, content.lastIndexOf("/-/")+3);
        String pathAfter = pathBefore.replace("/-/", idUrl);

        // Перенос файла: в общей временной папке могут лежать и файлы других сообщений

        File folderFinish = new File(pathAfter); // Папка, куда следует передвинуть файл
        folderFinish.mkdirs(); // Создаем папку сообщения
        new File(content).renameTo(new File(contentNew)); // Перемещаем файл

        // Изменяем путь к файлу в базе

        Database db = Database.update(this, "message");
        db.data(new HashMap<String, String>() {{

            put("content",contentNew);

        }});

        db.where("_id = ?", new String[]{id});
        db.execute(null, null, null);

    }

    /**
     * Установить таймер обновления диалога
     */
    private void setUpdateDialog() {

        stopTimers(); // Остановка таймеров

        timerDialog = new Timer();
        timerDialog.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                String custom = ""; // Параметры для REST запроса
                custom += "&recipient="+ dialogId; // Собеседник
                String finalCustom = custom;
                runOnUiThread(() -> sendRest("update_dialog", finalCustom, false)); // Отправляем REST-запрос для обновления диалога из основного потока

            }
        }, periodUpdateDialog, periodUpdateDialog);

    }

    /**
     * Обновить диалог
     *
     * @param svResult - Результат запроса
     */
    private void updateDialog(String svResult) {

        try {

            JSONObject json = new JSONObject(svResult); // Преобразуем в объект для чтения
            if(dialogId.equals(json.getString("id"))) { // Если обновление соответствует текущему диалогу

                JSONObject messages = json.getJSONObject("messages"); // Сообщения
                String mode = json.getString("mode"); // Режим обновления
                int childCount = layoutMessages.getChildCount(); // Текущее количество сообщений

                if((updateDialog && !mode.equals("unread")) || childCount != messages.length()) { // Нужна полная перерисовка или изменилось количество сообщений

                    updateDialog = false;

                    // Очищаем текущие сообщения

                    layoutMessages.removeAllViews();

                    // Render сообщений

                    renderMessages(json);

                    dialogs.post(() -> dialogs.fullScroll(ScrollView.FOCUS_DOWN)); // Прокручиваем диалоги сразу вниз

                }

            }

        } catch (JSONException e) {

            Utility.setException(e);
            showError(); // Показать экран с ошибкой

        }

    }

    /**
     * ▪ SEARCH
     */

    /**
     * Показать страницу поиска
     *
     */
    private void getSearch() {

        stopOperations(); // Остановка событий ожидания и операции

        isSearch = true; // Находимся в разделе поиска

        // Создаем контейнер с объектами интерфейса

        LinearLayout searchContainer = new LinearLayout(this); // Разметка выбора параметров для поиска
        searchContainer.setOrientation(LinearLayout.VERTICAL);
        searchContainer.setGravity(Gravity.CENTER);

        // Уклдадываем созданный объект

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(utility.getWidthPercent(80), ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, utility.toPxDp(3),0,utility.toPxDp(3));

        // Заголовок

        TextView name = new TextView(this);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        name.setGravity(Gravity.CENTER);
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        String nameText = resources.getString(R.string.titleSearch);
        name.setText(nameText);

        // Поисковый запрос

        final EditText itemName = new EditText(this);
        itemName.setInputType(InputType.TYPE_CLASS_TEXT);
        itemName.setText(searchStore);
        itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        itemName.setHint(resources.getString(R.string.searchPlaceholder));
        itemName.setLayoutParams(layoutParams);

        // Город

        final EditText itemCity = new EditText(this);
        itemCity.setInputType(InputType.TYPE_CLASS_TEXT);
        itemCity.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        itemCity.setHint(resources.getString(R.string.city));
        itemCity.setLayoutParams(layoutParams);
        itemCity.setText(searchCityStore);

        // Пол

        final Spinner itemGender = new Spinner(this);
        itemGender.setPadding(0,0,0,0);
        itemGender.setLayoutParams(layoutParams);
        List<String> gender_list = utility.getGenderList(); // Список вариантов пола
        final ArrayAdapter<String> gender_list_adapter = new ArrayAdapter<>(this, R.layout.spinner_item, gender_list);
        gender_list_adapter.setDropDownViewResource(R.layout.spinner_item);
        itemGender.setAdapter(gender_list_adapter);
        if(!searchGenderStore.equals("")) itemGender.setSelection(gender_list_adapter.getPosition(searchGenderStore));

        // Кнопка поиска

        Button find = new Button(this);
        find.setLayoutParams(layoutParams);
        find.setText(resources.getString(R.string.find));
        find.setPadding(0,0,0,0);
        find.setBackgroundColor(Color.parseColor("#ffffff"));
        find.setBackgroundResource(R.drawable.rectangle_white);

        // Обработчик

        find.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String searchNameResult = itemName.getText().toString().trim(); // Значение поле Название
                String searchCityResult = itemCity.getText().toString().trim(); // Значение поле Город
                String searchGenderText = itemGender.getSelectedItem().toString(); // Значение поле Пол (текст)
                String searchGenderResult = utility.transformGender(searchGenderText, true); // Значение поле Пол (код)

                searchStore = searchNameResult;
                searchCityStore = searchCityResult;
                searchGenderStore = searchGenderResult.equals("") ? "" : searchGenderText; // Пол (текст)

                String custom = ""; // Параметры для REST запроса
                custom += "&search=" + Uri.encode(searchNameResult); // Поиск
                custom += "&city=" + Uri.encode(searchCityResult); // Город
                custom += "&gender=" + searchGenderResult; // Пол

                sendRest("search",custom,true); // Отправляем REST-запрос на поиск с описанными параметрами

            }
        });

        // Заполняем объект

        searchContainer.addView(name);
        searchContainer.addView(itemName);
        searchContainer.addView(itemCity);
        searchContainer.addView(itemGender);
        searchContainer.addView(find);

        layoutContent.removeAllViews();
        layoutContent.addView(searchContainer);

    }

    /**
     * Показать результаты поиска
     *
     * @param svResult - Результат запроса
     */
    private void showSearch(String svResult) {

        try {

            getSearch(); // Заново поиск

            // Внутрений контейнер

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(utility.getWidthPercent(80), ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, utility.toPxDp(20),0,0);

            LinearLayout searchInnerBlock = new LinearLayout(this); // Общий блок поиска
            searchInnerBlock.setOrientation(LinearLayout.VERTICAL);
            searchInnerBlock.setGravity(Gravity.CENTER);

            JSONObject json = new JSONObject(svResult); // Преобразуем в объект для чтения

            if(json.length() != 0)

                for(int i = 0; i < json.length(); i++) {

                    String userCode = json.names().getString(i); // userCode
                    String user = json.get(userCode).toString(); // Данные пары
                    JSONObject jsonUser = new JSONObject(user); // Преобразуем в объект для чтения

                    String userId = jsonUser.getString("id"); // Идентификатор пользователя
                    String userName = jsonUser.getString("name"); // Имя пользователя

                    TextView nameText = new TextView(this);
                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
                    nameText.setText(Utility.getSpanned(userName));
                    nameText.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // Открываем диалог

                            getSearchWrite(userId,userName);

                        }
                    });
                    searchInnerBlock.addView(nameText);

                }
            else { // Данные отсутсвуют

                String noData = resources.getString(R.string.noData);
                searchInnerBlock.addView(utility.getTextView(noData));

            }

            ScrollView searchInner = new ScrollView(this);
            searchInner.fullScroll(ScrollView.FOCUS_UP); // Прокручиваем результаты вверх
            searchInner.addView(searchInnerBlock);
            searchInner.setLayoutParams(layoutParams);
            layoutContent.addView(searchInner);

        } catch (JSONException e) {

            Utility.setException(e);
            showError(); // Показать экран с ошибкой

        }

    }

    /**
     * Показать страницу поиска для написания сообщения
     *
     */
    private void getSearchWrite(String userId, final String userName) {

        TextView name = new TextView(this);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        name.setGravity(Gravity.CENTER);
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        name.setText(userName);

        // Разметка нижней панели действий

        LinearLayout layoutControl = new LinearLayout(this); // Выходной макет (для текущего интерфейса)
        layoutControl.setOrientation(LinearLayout.HORIZONTAL);
        layoutControl.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutControl.setLayoutParams(layoutParams);

        // Поле ввода сообщения

        final EditText myDialogNewMessage = new EditText(this);
        myDialogNewMessage.setInputType(InputType.TYPE_CLASS_TEXT);
        myDialogNewMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        myDialogNewMessage.setHint(resources.getString(R.string.message));
        layoutParams =
                new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 6.5f);
        myDialogNewMessage.setLayoutParams(layoutParams);

        Button messageNewSubmit = new Button(this);
        messageNewSubmit.setText(">");
        messageNewSubmit.setBackgroundColor(Color.parseColor("#fefefe"));
        messageNewSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP,40);
        messageNewSubmit.setTextColor(Color.parseColor("#cccccc"));
        messageNewSubmit.setBackground(null);
        messageNewSubmit.setGravity(Gravity.BOTTOM);
        layoutParams =
                new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        messageNewSubmit.setLayoutParams(layoutParams);
        messageNewSubmit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                String messageText = myDialogNewMessage.getText().toString().trim();
                if(messageText.length() >= 1) {

                    messageText = Utility.stripHtml(messageText); // Убираем разметку HTML

                    searchStore = "";
                    searchCityStore = "";
                    searchGenderStore = "";

                    prepareCrypt(userId); // Подготовка шифрования, по ее завершении сообщение будет отправлено

                    // Буфер текущего действия

                    final String finalMessageText = messageText;
                    bufferData = new HashMap<String, String>() {
                        {
                            put("method", "getSearchWriteSend");
                            put("messageText", finalMessageText);
                            put("talkerId", userId);

                        }};

                }

            }
        });

        layoutControl.addView(myDialogNewMessage);
        layoutControl.addView(messageNewSubmit);

        layoutContent.removeAllViews();
        layoutContent.addView(name);
        layoutContent.addView(layoutControl);

    }

    /**
     * Отправляет сообщение из поиска и переходит в раздел диалогов
     */
    private void getSearchWriteSend() {

        final String messageText = bufferData.get("messageText");
        final String talkerId = bufferData.get("talkerId");

        new Handler().postDelayed(new Runnable() {
            public void run() {

                // Шифруем сообщение

                String flagSecure = "crypt"; // Флаг шифруемого сообщения
                String messageTextResult = cryptDialog.encrypt(messageText);

                // Отправляем сообщение

                String custom = ""; // Параметры для REST запроса
                custom += "&recipient="+ talkerId; // Собеседник
                custom += "&message="+messageTextResult; // Сообщение
                custom += "&secure="+ flagSecure; // Параметры шифрования

                sendRest("send_message",custom,false); // Отправляем REST запрос на отправку сообщения

                // Сохраняем сообщение в базе

                saveMessage(new LinkedHashMap<String,String>() {{

                    put("sender",userId);
                    put("recipient",talkerId);
                    put("type","text");
                    put("content",messageTextResult);

                }});

                isSearch = false; // Выходим из раздела поиска
                isDialogs = true; // Находимся в разделе диалогов

                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        sendRest("get_dialogs","", true); // Отправляем REST-запрос для получени диалогов

                    }
                }, 500);

            }
        }, 500);

    }

    /**
     * ▪ PHOTO
     */

    /**
     * Получение фото через REST
     *
     * @params photo - Вставляемый тег фото
     * @params photoName - Адрес фото для загрузки
     * @params target - Информация о фотографии, например, sender или recipient
     */
    public void getPhoto(ImageView photo, String photoName, String target) {

        Object[] parameters = new Object[]{photo,photoName,target};
        asyncPhoto = new Async<>(Amessage.this); // Асинхронный поток
        asyncPhoto.execute("sendPhotoRest", "setPhotoRestResult", parameters);

    }

    /**
     * Получение фото через REST
     *
     * @params args[] - массив переданный при создании асинхронного потока
     */
    public Bitmap sendPhotoRest(Object[] args) {

        Bitmap b;

        String photoName = (String)args[1];

        try { // Загрузка фото с сервера

            URL urlControl = new URL(photoName);
            InputStream is = urlControl.openStream();
            b = BitmapFactory.decodeStream(is);
            is.close(); // Закрываем поток

        } catch (Exception e) {

            Utility.setException(e);
            b = null;

        }

        return b;
    }

    /**
     * Завершение загрузки фото через REST
     *
     * @params args[] - массив переданный при создании асинхронного потока: photo - ImageView, photoName - адрес фото, target - тип фото
     * @obj - Фотография
     */
    public void setPhotoRestResult(Object[] args, Object obj) {

        Bitmap b = (Bitmap)obj;

        String target = (String)args[2];

        switch (target) {

            case "none":

                // Иконка (закругленные края)

                ImageView photo = (ImageView)args[0];
                RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(resources, b);
                rounded.setCircular(true);
                rounded.setAntiAlias(true);

                photo.setImageDrawable(rounded);
                photo.setBackgroundResource(R.drawable.oval);

                break;

            case "userPhoto":

                // Фото для профиля

                userPhoto = b;

                break;

            case "sender":

                // Фото отправителя

                senderPhoto = b;

                break;

            case "recipient":

                // Фото получателя

                recipientPhoto = b;

                break;

        }

        // Очищаем поток

        asyncPhoto = null;

    }

    /**
     * ▪ PROFILE
     */

    /**
     * Показать страницу профиля
     *
     */
    private void getProfile() {

        stopOperations(); // Остановка событий ожидания и операции

        isProfile = true; // Находимся в разделе профиля

        sendRest("get_profile","", true); // Отправляем REST-запрос на получение данных профиля

    }

    /**
     * Заполнить информацию о пользователе
     *
     * @param svResult - Результат запроса
     */
    private void showProfile(String svResult) {

        try {

            JSONObject json = new JSONObject(svResult); // Преобразуем в объект для чтения

            String login = json.getString("login_id"); // Логин
            String userName = json.getString("name"); // Имя
            String photoUrl = json.getString("photo"); // Ссылка
            String gender = utility.transformGender(json.getString("gender"), false); // Значение поле Пол (текст)
            String date_birth = json.getString("date_birth"); // Дата рождения
            String city = json.getString("city"); // Город

            // Создаем контейнер с объектами интерфейса

            LinearLayout profileContainer = new LinearLayout(this); // Разметка профиля
            profileContainer.setOrientation(LinearLayout.VERTICAL);
            profileContainer.setGravity(Gravity.CENTER);

            // Фото

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(utility.toPxDp(130), utility.toPxDp(130));
            layoutParams.setMargins(utility.toPxDp(5), utility.toPxDp(5),0,utility.toPxDp(10));

            // Контейнер

            userPhotoContainer = new ImageView(this); // Фото профиля
            userPhotoContainer.setLayoutParams(layoutParams);
            userPhotoContainer.setImageBitmap(userPhoto);

            getPhoto(userPhotoContainer, photoUrl, "none"); // Получаем фото профиля
            userPhotoContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    getProfilePhoto(); // Выбрать фото на устройстве

                }
            });

            // Логин

            TextView loginText = new TextView(this);
            loginText.setTextSize(TypedValue.COMPLEX_UNIT_SP,25);
            loginText.setText(login);
            loginText.setTextColor(Color.BLACK);
            loginText.setGravity(Gravity.CENTER);

            // Уклдадываем созданный объект

            layoutParams =
                    new LinearLayout.LayoutParams(utility.getWidthPercent(80), ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, utility.toPxDp(3),0,utility.toPxDp(3));

            // Имя

            final EditText itemName = new EditText(this);
            itemName.setInputType(InputType.TYPE_CLASS_TEXT);
            itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            itemName.setText(userName);
            itemName.setHint(resources.getString(R.string.name));
            itemName.setLayoutParams(layoutParams);

            // Дата рождения

            final Calendar myCalendar = Calendar.getInstance();

            final EditText itemDateBirth = new EditText(this);
            itemDateBirth.setLayoutParams(layoutParams);
            itemDateBirth.setHint(resources.getString(R.string.dateBirth));
            itemDateBirth.setFocusable(false);
            itemDateBirth.setText(date_birth);
            final DatePickerDialog.OnDateSetListener dateBirth =
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            myCalendar.set(Calendar.YEAR, year);
                            myCalendar.set(Calendar.MONTH, monthOfYear);
                            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            String myFormat = "dd.MM.yyyy";
                            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, new Locale("ru"));
                            itemDateBirth.setText(sdf.format(myCalendar.getTime()));
                        }

                    };
            itemDateBirth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DatePickerDialog(Amessage.this, dateBirth, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }

            });

            // Город

            final EditText itemCity = new EditText(this);
            itemCity.setInputType(InputType.TYPE_CLASS_TEXT);
            itemCity.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            itemCity.setHint(resources.getString(R.string.city));
            itemCity.setLayoutParams(layoutParams);
            itemCity.setText(city);

            // Пол

            final Spinner itemGender = new Spinner(this);
            itemGender.setPadding(0,0,0,0);
            itemGender.setLayoutParams(layoutParams);
            List<String> gender_list = utility.getGenderList(); // Список вариантов пола
            final ArrayAdapter<String> gender_list_adapter = new ArrayAdapter<>(this, R.layout.spinner_item, gender_list);
            gender_list_adapter.setDropDownViewResource(R.layout.spinner_item);
            itemGender.setAdapter(gender_list_adapter);
            if(!gender.equals("")) itemGender.setSelection(gender_list_adapter.getPosition(gender));

            // Новый пароль

            final EditText itemPassword = new EditText(this);
            itemPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            itemPassword.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            itemPassword.setHint(resources.getString(R.string.passwordNew));
            itemPassword.setLayoutParams(layoutParams);

            // Старый пароль

            final EditText itemPasswordOld = new EditText(this);
            itemPasswordOld.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            itemPasswordOld.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            itemPasswordOld.setHint(resources.getString(R.string.passwordOld));
            itemPasswordOld.setLayoutParams(layoutParams);

            // Кнопка. Сохранить

            Button save = new Button(this);
            save.setLayoutParams(layoutParams);
            save.setText(resources.getString(R.string.save));
            save.setPadding(0,0,0,0);
            save.setBackgroundColor(Color.parseColor("#ffffff"));
            save.setBackgroundResource(R.drawable.rectangle_white);

            // Обработчик

            save.setOnClickListener(new SaveProfileClickListener(this, itemName, itemPassword, itemPasswordOld, itemDateBirth, itemCity, itemGender));

            // Заполняем объект

            profileContainer.addView(userPhotoContainer);
            profileContainer.addView(loginText);
            profileContainer.addView(itemName);
            profileContainer.addView(itemDateBirth);
            profileContainer.addView(itemCity);
            profileContainer.addView(itemGender);
            profileContainer.addView(itemPassword);
            profileContainer.addView(itemPasswordOld);
            profileContainer.addView(save);

            // Создаем контейнер

            ScrollView mainProfileContainer = new ScrollView(this);
            mainProfileContainer.addView(profileContainer);
            layoutContent.removeAllViews();
            layoutContent.addView(mainProfileContainer);

        } catch (JSONException e) {

            Utility.setException(e);

        }

    }

    /**
     * Обработчик кнопки сохранения профиля
     */
    public void onSaveProfileClick(final EditText itemName, final EditText itemPassword, final EditText itemPasswordOld, final EditText itemDateBirth, final EditText itemCity, final Spinner itemGender, View v) {

        String itemNameResult = itemName.getText().toString(); // Значение поле Имя
        String itemPasswordResult = itemPassword.getText().toString(); // Значение поле Новый пароль
        String itemPasswordOldResult = itemPasswordOld.getText().toString(); // Значение поле Старый пароль
        String itemDateBirthResult = itemDateBirth.getText().toString(); // Значение поле Дата рождения
        String itemCityResult = itemCity.getText().toString(); // Значение поле Город
        String itemGenderResult = itemGender.getSelectedItem().toString(); // Значение поле Пол
        itemGenderResult = utility.transformGender(itemGenderResult, true); // Значение поле Пол (код)

        // Токен, шифрованный новым паролем

        String token_cipher = "";

        if(itemPassword.getText().length()>5) {

            Crypt cryptToken = new Crypt(Amessage.this, "AES");
            Object[] keys = new Object[2];
            keys[0] = Utility.base64Encode(itemPasswordResult.getBytes(),"");
            keys[1] = "";
            cryptToken.setKeys(keys);
            String restToken = settings.get("restToken");
            token_cipher = cryptToken.encrypt(restToken == null ? "" : restToken);

        }

        // Отправляем новые данные

        Crypt crypt = new Crypt(Amessage.this,"RSA"); // Объект для шифрования
        crypt.setKeys(new Object[]{"",serverKey});

        String custom = ""; // Параметры для REST запроса
        custom += "&name=" + Uri.encode(itemNameResult); // Имя
        custom += "&password=" + crypt.encrypt(itemPasswordResult); // Новый пароль
        custom += "&password_old=" + crypt.encrypt(itemPasswordOldResult); // Старый пароль
        custom += "&date_birth=" + Uri.encode(itemDateBirthResult); // Дата рождения
        custom += "&city=" + Uri.encode(itemCityResult); // Город
        custom += "&gender=" + itemGenderResult; // Пол
        custom += "&token_cipher=" + token_cipher; // Токен, шифрованный новым паролем

        sendRest("save_profile", custom, false); // Отправляем REST-запрос на обновление профиля

        // Задержка перед удалением пароля

        new Handler().postDelayed(new Runnable() {
            public void run() {

                itemPassword.setText(""); // Удаляем пароль
                itemPasswordOld.setText(""); // Удаляем пароль

            }
        }, 1000);

    }

    /**
     * Завершение операции сохранения профиля
     *
     * @param svResult - Результат запроса
     */
    public void saveProfile(String svResult) {

        try {

            JSONObject json = new JSONObject(svResult); // Преобразуем в объект для чтения

            String response = json.getString("response"); // Результат
            if(response.equals("1")) { // Успешное изменение профиля

                utility.showToast(resources.getString(R.string.success));

                // Заносим данные в базу

                // Сохраняем токен шифрования

                final String tokenCipherNew = json.getString("token");

                // Добавляем информацию в файл настроек приложения

                settings = utility.setSettings(new HashMap<String, String>() {{
                    put("restTokenCipher", tokenCipherNew);
                }}); // Сохраняем глобальные настройки приложения

                Database db = Database.update(this, "user");
                db.data(new HashMap<String, String>() {{

                    put("password",json.getString("password"));
                    put("name",json.getString("name"));
                    put("date_birth",json.getString("date_birth"));
                    put("city",json.getString("city"));
                    put("gender",json.getString("gender"));

                }});

                db.where("_id = ?", new String[]{userId});
                db.execute(null, null, null);

            } else { // Ошибка сохранения профиля

                utility.showToast(resources.getString(R.string.required));

            }

        } catch (JSONException e) {

            Utility.setException(e);

        }

    }

    /**
     * Открыть выбор файла для загрузки фото профиля
     */
    public void getProfilePhoto() {

        // Получаем доступ к файлу

        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        boolean getAccess = utility.checkPermission(permissions, FILE_SELECT_PHOTO);

        if(getAccess) {

            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, resources.getString(R.string.selectFiles)), FILE_SELECT_PHOTO);

        }

    }

    /**
     * Загрузка фото в профиль
     *
     * @params resultData - Изображение
     */
    public void uploadUserPhotoIntent(Intent resultData){

        Uri uri = resultData.getData();
        String original = utility.getFileName(uri); // Полное названия файла
        String ext = original.substring(original.lastIndexOf(".")+1); // Расширение файла
        if(!ext.equals("img") && !ext.equals("jpg") && !ext.equals("jpeg") && !ext.equals("gif") && !ext.equals("png")) {

            utility.showToast(resources.getString(R.string.error));

        } else {

            Object[] parameters = new Object[]{uri};
            asyncPhoto = new Async<>(Amessage.this); // Асинхронный поток
            asyncPhoto.execute("uploadUserPhoto", "uploadUserPhotoResult", parameters);

        }

    }

    /**
     * Отправка фото в профиль
     *
     * @params args - переменная передаваемых параметров
     */
    public String uploadUserPhoto(Object[] args) {

        String setPhotoResult = ""; // Результат установки фото профиля

        try { // Загрузка фото на сервер

            Uri uri = (Uri)args[0];
            InputStream photo = getContentResolver().openInputStream(uri);
            String name = utility.getFileName(uri);
            RequestMulti multipart = new RequestMulti(settings.get("restUrl"), settings.get("restEncoding"));
            multipart.addFormField("version_code", settings.get("versionCode"));
            multipart.addFormField("key", settings.get("restKey"));
            multipart.addFormField("module", settings.get("restModule"));
            multipart.addFormField(settings.get("restSessionName"), settings.get("restSessionId"));
            multipart.addFormField("token", settings.get("restTokenCipher"));
            multipart.addFormField("method","upload_photo");
            multipart.addFilePart("photo", photo, name);

            setPhotoResult = multipart.finish(); // Дожидаемся ответа сервера

        } catch (Exception e) {

            Utility.setException(e);

        }

        return setPhotoResult;
    }

    /**
     * Загрузка фото в профиль
     *
     * @params args - массив переданный при создании асинхронного потока
     * @obj - Адрес загруженной фотографии
     */
    public void uploadUserPhotoResult(Object[] args, Object obj) {

        String result = (String)obj;
        if(!result.equals("")) { // Успешная загрузка фото

            getPhoto(userPhotoContainer,result,"none"); // Получаем фото профиля

        } else { // Загрузка фото не удалась

            utility.showToast(resources.getString(R.string.error));

        }

    }

    /**
     * ▪ SETTINGS
     */

    /**
     * Показать страницу настроек
     *
     */
    private void getSettings() {

        stopOperations(); // Остановка событий ожидания и операции

        isSetting = true; // Находимся в разделе настроек

        String notificationTime = settings.get("notificationPeriod"); // Время периода Notification сообщений
        String restUrl = settings.get("restUrl"); // Ссылка REST сервера

        // Заголовок

        TextView title = new TextView(this);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        String label = resources.getString(R.string.titleSettings);
        title.setText(label);

        // Уклдадываем созданный объект

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(utility.getWidthPercent(80), ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, utility.toPxDp(3),0,utility.toPxDp(3));

        // URL сервера

        final EditText url = new EditText(this);
        url.setInputType(InputType.TYPE_CLASS_TEXT);
        url.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        url.setHint(resources.getString(R.string.serverUrl));
        url.setLayoutParams(layoutParams);
        String restUrlSettings = Objects.equals(restUrl, resources.getString(R.string.restUrl)) ? "" : restUrl;
        url.setText(restUrlSettings);

        // Период Notification сообщений (секунды)

        final EditText period = new EditText(this);
        period.setInputType(InputType.TYPE_CLASS_NUMBER);
        period.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        period.setHint(resources.getString(R.string.notificationPeriodSettings));
        period.setLayoutParams(layoutParams);

        Objects.requireNonNull(notificationTime);
        String value = String.valueOf(Integer.parseInt(notificationTime)/1000);
        period.setText(value);

        // Кнопка. Сохранить

        Button save = new Button(this);
        save.setText(resources.getString(R.string.save));
        save.setPadding(0,0,0,0);
        save.setBackgroundColor(Color.parseColor("#ffffff"));
        save.setBackgroundResource(R.drawable.rectangle_white);
        save.setLayoutParams(layoutParams);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String urlString = url.getText().toString().trim();
                String periodString = period.getText().toString();

                // Проверяем введенные данные

                if((urlString.length() == 0 || urlString.length() > 2) && periodString.length() > 0) { // URL пустой или длиннее 2 символов, период указан

                    settings = utility.setSettings(new SettingsValues(Amessage.this, urlString, periodString)); // Сохраняем глобальные настройки приложения

                    utility.showToast(resources.getString(R.string.success));

                } else {

                    utility.showToast(resources.getString(R.string.required));

                }

            }
        });

        layoutContent.removeAllViews();
        layoutContent.addView(title);
        layoutContent.addView(url);
        layoutContent.addView(period);
        layoutContent.addView(save);

    }

    /**
     * ▪ INFO
     */

    /**
     * Показать информацию о приложении
     *
     */
    private void getInfo() {

        stopOperations(); // Остановка событий ожидания и операции

        isInfo = true; // Находимся в разделе о приложении

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        String title = resources.getString(R.string.appName) + " (c) " + year;

        TextView titleText = new TextView(this);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
        titleText.setGravity(Gravity.CENTER);
        titleText.setText(title);

        TextView slogan = new TextView(this);
        slogan.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        slogan.setGravity(Gravity.CENTER);
        String sloganText = resources.getString(R.string.aboutSlogan);
        slogan.setText(sloganText);

        // Ссылка на соглашение

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, utility.toPxDp(15),0,utility.toPxDp(15));

        TextView agreement = new TextView(this);
        agreement.setLayoutParams(layoutParams);
        agreement.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
        agreement.setGravity(Gravity.CENTER);
        agreement.setText(resources.getString(R.string.agreement));
        agreement.setPaintFlags(agreement.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        agreement.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(Amessage.this);
                builder.setTitle(resources.getString(R.string.agreementSubmit));
                builder.setMessage(Utility.getSpanned(userAgreement + "\n\n\n---------\n\n\n" + userAgreementPrivacy));
                builder.setPositiveButton(android.R.string.yes,(dialog, which) -> {});
                builder.show();

            }
        });

        layoutContent.removeAllViews();
        layoutContent.addView(titleText);
        layoutContent.addView(slogan);
        layoutContent.addView(agreement);

    }

    /**
     * ▪ OUT
     */

    /**
     * Выйти из учетной записи
     *
     */
    private void setExit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(Amessage.this);
        builder.setTitle(resources.getString(R.string.exitMessage));
        builder.setPositiveButton(android.R.string.yes,(dialog, which) -> {

            logout(); // Сбрасываем настройки
            stopOperations(); // Остановка событий ожидания и операции
            getAuthentication(); // Показать авторизацию

        });
        builder.setNegativeButton(android.R.string.no,null);
        builder.show();

    }

    /**
     * Сброс настроек к значениям по умолчанию
     *
     */
    private void logout() {

        settings = utility.setSettings(new HashMap<String, String>() {
          {

            put("versionCode", resources.getString(R.string.versionCode));
            put("notificationTime", "0");
            put("notificationPeriod", resources.getString(R.string.notificationPeriod));
            put("restUrl", resources.getString(R.string.restUrl));
            put("restEncoding", resources.getString(R.string.restEncoding));
            put("restKey", resources.getString(R.string.restKey));
            put("restModule", resources.getString(R.string.restModule));
            put("restSessionName", resources.getString(R.string.restSessionName));

            put("restSessionId", "");
            put("restToken", "");
            put("restTokenCipher", "");
            put("userId", "");
            put("storeToken", "");

            put("rsaPrivate", "");
            put("rsaPublic", "");
            put("aes", "");

            }});

    }

    /**
     * Показать информацию об ошибке
     *
     */
    private void showError() {

        utility.showToast(resources.getString(R.string.error)); // Вывод сообщения об ошибке
        getMenu(); // Переходим к основному меню

    }

    /**
     * Остановка событий ожидания и операции
     *
     */
    private void stopOperations() {

        stopTimers(); // Остановка таймеров
        disableFlags(); // Отключение флагов переключения на текущий раздел

    }

    /**
     * Остановка таймеров
     *
     */
    private void stopTimers() {

        if(timerDialog != null) {

            timerDialog.cancel();
            timerDialog = null;

        }

        if(timerDialogs != null) {

            timerDialogs.cancel();
            timerDialogs = null;

        }

    }

    /**
     * Отключение всех флагов переключения на текущий раздел
     *
     */
    private void disableFlags() {

        isAuthentication = false;
        isDialogs = false;
        isDialog = false;
        isSearch = false;
        isProfile = false;
        isSetting = false;
        isInfo = false;

    }

    /**
     * Сохранение приложенного файла
     *
     * @param link - ссылка на файл для загрузки
     */
    private void saveFile(String link) {

        // Получаем доступ к файлу

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,link};
        boolean getAccess = utility.checkPermission(permissions, FILE_ATTACHMENT);

        if(getAccess) {

            utility.saveFile(link);

        }

    }

    /**
     * Рест
     *
     * @param method - Действие REST
     * @param custom - Дополнительные параметры
     * @param showNow - Показать надпись загрузки
     */
    private void sendRest(String method, String custom, boolean showNow) {

        isProcess = true; // Находимся в процессе REST

        // Отменяем предыдущий запрос

        if(rest != null) {

            rest.async.cancel(true);
            rest = null;

        }

        Map<String, String> restSettings = new HashMap<>();
        restSettings.put("restMethod", method);
        restSettings.put("custom", custom);
        rest = new Rest<>(this, settings, restSettings, "setRestResult");

        if(showNow) { // Показать надпись загрузки

            TextView loadText = new TextView(this);
            loadText.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
            String load = resources.getString(R.string.load);
            loadText.setText(load);
            loadText.setTextColor(Color.BLACK);
            loadText.setGravity(Gravity.CENTER);

            layoutContent.removeAllViews(); // Для повторного вызова, когда нажимает кнопка главное меню
            layoutContent.addView(loadText);

        }

    }

    /**
     * Рест
     *
     * @param obj - Результат выполнения запроса
     * @param taskData - Настройки выполняемого процесса
     */
    public void setRestResult(Object[] taskData, Object obj) {

        String svResult = (String)obj; // Результат запроса
        String method = (String)taskData[0]; // Действие REST

        if(!svResult.equals("null")) {

            if (svResult.equals("authentication_error")) { // Ошибка авторизации

                setAuthenticationError();

            } else if(method.equals("get_authentication") && isAuthentication) { // Авторизация

                setAuthentication(svResult);

            } else if(isDialogs && method.equals("get_dialogs")) { // Список диалогов

                showDialogs(svResult);

            } else if(method.equals("get_dialog") && isDialog) { // Диалог открылся

                showDialog(svResult);

            } else if((method.equals("update_dialog") || method.equals("send_message")) && isDialog) { // Обновление диалога

                updateDialog(svResult);

            } else if(method.equals("search") && isSearch) { // Показать результаты поиска

                showSearch(svResult);

            } else if(method.equals("get_profile")) { // Показать профиль

                showProfile(svResult);

            } else if(method.equals("save_profile")) { // Профиль сохранен

                saveProfile(svResult);

            } else if(method.equals("prepare_crypt")) { // Шифрование диалога подготовлено

                prepareCryptResult(svResult);

            } else if(method.equals("get_server_key")) { // Ключ сервера получен

                setServerKey(svResult);

            }

            isProcess = false; // Отключаем флаг выполнения процесса REST

        } else {

            utility.showToast(resources.getString(R.string.noInternet));
            getMenu(); // Переходим к основному меню
            isProcess = false; // Отключаем флаг выполнения процесса REST

        }

    }

    /**
     * Подготовка к выходу из приложения
     *
     */
    private void prepareFinish() {

        // Остановка REST

        if(rest != null) {
            if(rest.async != null) rest.async.cancel(true);
        }
        rest = null;

        // Остановка потока фото

        if(asyncPhoto != null) {

            asyncPhoto.cancel(true);
            asyncPhoto = null;

        }

        // Остановка таймеров

        stopTimers();

        // Закрыть базу данных

        Database.close();

    }

    static public void d(String text, String info) {

        Log.d("AmessageInfo (" + info + ") ", text);

    }

}
