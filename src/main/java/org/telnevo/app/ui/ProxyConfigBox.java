/*
 * Maps a WFProxyConfig onto the proxy dialog's controls and back: loadItem fills the fields
 * through fillFields, and saveItem copies them into the config through fillConfig. The policy
 * radio buttons and the two checkboxes decide which controls are editable, with
 * setManualControlsEnabled combining them. While the shared-proxy checkbox is ticked, listeners
 * mirror HTTP host and port edits into the HTTPS and SOCKS fields. prepareForShow resets every
 * control to an empty no-proxy state, and canSave checks the HTTP fields only for manual
 * configuration.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;

import org.telnevo.app.config.ProxyInfo;
import org.telnevo.app.config.WFProxyConfig;

public class ProxyConfigBox extends ProxyConfigBoxBase {

    private String proxyPolicy;
    private List<ProxyInfo> customProxies = new ArrayList<>();


    public ProxyConfigBox() {


        // change listeners
        httpProxyField.textProperty()
                      .addListener((obs, prevVal, val) -> {
                          // Mirroring happens only while the shared checkbox is ticked; with it
                          // cleared, the HTTPS and SOCKS fields keep whatever was typed into them.
                          // Programmatic setText calls, such as the clears in clearProxyFields,
                          // trigger these listeners too.
                          if (sameProxyCheckBox.isSelected()) {
                              httpsProxyField.setText(val);
                              socksProxyField.setText(val);
                          }
                      });

        httpPortField.textProperty()
                .addListener((obs, prevVal, val) -> {
                    if (sameProxyCheckBox.isSelected()) {
                        httpsPortField.setText(val);
                        socksPortField.setText(val);
                    }
                });

    }




    @Override
    @FXML
    protected void cbUseSameProxySettingsAllPressed(ActionEvent event) {

        boolean sameProxy = sameProxyCheckBox.isSelected();

        // Ticking the box copies the current HTTP host and port across once, since the listeners
        // only react to later edits; clearing it leaves the copied values in place but makes them
        // editable.
        if (sameProxy) {
            String httpHost = httpProxyField.getText();
            String httpPort = httpPortField.getText();

            httpsProxyField.setText(httpHost);
            httpsPortField.setText(httpPort);

            socksProxyField.setText(httpHost);
            socksPortField.setText(httpPort);
        }

        setSeparateProxyFieldsEnabled(!sameProxy);
    }

    @Override
    @FXML
    protected void cbRequiresAuthenticationPressed(ActionEvent event) {
        setAuthFieldsEnabled(authRequiredCheckBox.isSelected());
    }

    @Override
    @FXML
    protected void rbNoProxyPressed(ActionEvent event) {
        // The no-proxy and system-proxy choices both disable every manual control; only the manual
        // choice enables them.
        setManualControlsEnabled(false);
    }

    @Override
    @FXML
    protected void rbUseSystemProxyPressed(ActionEvent event) {
        setManualControlsEnabled(false);
    }

    @Override
    @FXML
    protected void rbManualProxyPressed(ActionEvent event) {
        setManualControlsEnabled(true);
    }

    @Override
    @FXML
    protected void btnSavePressed(ActionEvent event) {
        saveAndClose();
    }

    @Override
    @FXML
    protected void btnCancelPressed(ActionEvent event) {
        cancelEdit();
    }


    /**
     * The HTTP row and both checkboxes follow the flag directly, while the separate-protocol rows
     * and the auth fields also depend on their own checkbox.
     */
    private void setManualControlsEnabled(boolean enabled) {
        boolean disabled = !enabled;

        sameProxyCheckBox.setDisable(disabled);
        authRequiredCheckBox.setDisable(disabled);

        httpProxyLabel.setDisable(disabled);
        httpProxyField.setDisable(disabled);
        httpPortLabel.setDisable(disabled);
        httpPortField.setDisable(disabled);

        // Example: enabled true with the shared box ticked and auth unticked leaves HTTPS, SOCKS
        // and the credentials disabled; enabled false disables them whatever the checkboxes say.
        setSeparateProxyFieldsEnabled(!sameProxyCheckBox.isSelected() && enabled);
        setAuthFieldsEnabled(authRequiredCheckBox.isSelected() && enabled);
    }

    private void setSeparateProxyFieldsEnabled(boolean enabled) {
        httpsProxyLabel.setDisable(!enabled);
        httpsProxyField.setDisable(!enabled);
        httpsPortLabel.setDisable(!enabled);
        httpsPortField.setDisable(!enabled);

        socksProxyLabel.setDisable(!enabled);
        socksProxyField.setDisable(!enabled);
        socksPortLabel.setDisable(!enabled);
        socksPortField.setDisable(!enabled);
    }

    private void setAuthFieldsEnabled(boolean enabled) {
        usernameLabel.setDisable(!enabled);
        usernameField.setDisable(!enabled);
        passwordLabel.setDisable(!enabled);
        passwordField.setDisable(!enabled);
    }

    // overrides
    @Override
    protected boolean canSave() {

        // Only the manual policy is validated; the other two policies always allow saving. Any
        // InvalidInputException from the inherited validators turns into a false result.
        try {
            if (manualProxyRadio.isSelected()) {
                boolean separateUsed;
                boolean httpsFilled = allFieldsFilled(httpsProxyField, httpsPortField);
                boolean socksFilled = allFieldsFilled(socksProxyField, socksPortField);

                // Example: shared box cleared, HTTP blank, HTTPS host and port both filled gives
                // separateUsed true, so the HTTP checks are skipped and saving is allowed. With
                // the shared box ticked, the HTTP host must be non-blank and its port must pass
                // validateInteger.
                separateUsed = !sameProxyCheckBox.isSelected() && (httpsFilled || socksFilled);

                if (!separateUsed) {
                    validateNotBlank(httpProxyField, httpProxyLabel);
                    validateInteger(httpPortField, "You need to specify a valid port number e.g. 8080");
                }
            }
        } catch (InvalidInputException ex) {
            return false;
        }

        return true;
    }

    /**
     * Fills all dialog fields from supplied config object
     * @param config config object to use
     */
    protected void fillFields(WFProxyConfig config) {
        editItem = config;

        boolean authRequired = config.isRequiresAuthentication();
        String username = config.getUsername();
        String password = config.getPassword();

        usernameField.setText(username);
        passwordField.setText(password);

        // The auth checkbox is set before setProxySettings because that method ends by recomputing
        // which controls are enabled from this checkbox's state.
        authRequiredCheckBox.setSelected(authRequired);
        setProxySettings(config.getProxyPolicy(), config.getCustomProxiesList(), config.isUseSameProxySettingsForAllProtocols());
    }


    /**
     * Fills config object with the current dialog values
     * @param config config object to fill
     */
    protected void fillConfig(WFProxyConfig config) {
        String proxyMode;
        if (noProxyRadio.isSelected()) {
            proxyMode = "NO_PROXY";
        } else if (systemProxyRadio.isSelected()) {
            proxyMode = "USE_SYSTEM_SETTINGS";
        } else if (manualProxyRadio.isSelected()) {
            proxyMode = "CUSTOM_PROXY";
        } else {
            proxyMode = "USE_SYSTEM_SETTINGS";
        }

        config.setProxyPolicy(proxyMode);
        config.setRequiresAuthentication(authRequiredCheckBox.isSelected());

        config.setUsername(usernameField.getText());
        config.setPassword(passwordField.getText());
        config.setUseSameProxySettingsForAllProtocols(sameProxyCheckBox.isSelected());
        collectProxies(config);
    }

    @Override
    protected void prepareForShow() {
        super.prepareForShow();
        resetToDefaults();
    }

    private void resetToDefaults() {
        usernameField.setText(null);
        passwordField.setText(null);
        authRequiredCheckBox.setSelected(false);
        // Selecting the radio in code does not fire its action handler, so the manual controls are
        // disabled explicitly on the next line.
        noProxyRadio.setSelected(true);
        setManualControlsEnabled(false);

        clearProxyFields();
        proxyPolicy = "NO_PROXY";
    }

    private void clearProxyFields() {
        // The shared box is ticked before the HTTP fields are cleared, so the mirror listeners
        // also push the null into the HTTPS and SOCKS fields; the last four calls then clear them
        // again.
        sameProxyCheckBox.setSelected(true);
        customProxies.clear();

        httpProxyField.setText(null);
        httpPortField.setText(null);
        httpsProxyField.setText(null);
        httpsPortField.setText(null);
        socksProxyField.setText(null);
        socksPortField.setText(null);
    }

    private void setProxySettings(String proxyPolicy, List<ProxyInfo> proxies, boolean useSameASettings) {
        clearProxyFields();
        sameProxyCheckBox.setSelected(useSameASettings);

        // A null policy counts as no proxy; an unrecognised string leaves the radio selection as
        // it was.
        if ("NO_PROXY".equals(proxyPolicy) || proxyPolicy == null) {
            noProxyRadio.setSelected(true);
        } else if ("USE_SYSTEM_SETTINGS".equals(proxyPolicy)) {
            systemProxyRadio.setSelected(true);
        } else if ("CUSTOM_PROXY".equals(proxyPolicy)) {
            manualProxyRadio.setSelected(true);
        }

        // Each entry's type picks the host and port fields it fills; a type other than HTTP, HTTPS
        // or SOCKS aborts with a RuntimeException after earlier entries have already been written.
        if (proxies != null && !proxies.isEmpty()) {
            for (ProxyInfo proxy: proxies) {
                TextField uiHostField;
                TextField uiPortField;

                if (proxy.getType().equals("HTTP")) {
                    uiHostField = httpProxyField;
                    uiPortField = httpPortField;
                } else if (proxy.getType().equals("HTTPS")) {
                    uiHostField = httpsProxyField;
                    uiPortField = httpsPortField;
                } else if (proxy.getType().equals("SOCKS")) {
                    uiHostField = socksProxyField;
                    uiPortField = socksPortField;
                } else {
                    throw new RuntimeException("invalid proxy server type");
                }

                uiHostField.setText(proxy.getAddress());
                setPortField(uiPortField, proxy.getPort());

                // The shared box was ticked before the loop, so writing the HTTP entry already
                // mirrored it into HTTPS and SOCKS; stopping here keeps later entries from
                // overwriting that. Example: [HTTP a:80, HTTPS b:443] with sharing shows a and 80
                // in all three rows.
                if (uiHostField == httpProxyField && useSameASettings){
                    break;
                }
            }
        }

        // Enabled state follows whichever radio ended up selected, since setting radios in code
        // fires no action handler.
        setManualControlsEnabled(manualProxyRadio.isSelected());

    }

    private void setPortField(TextField portField, int port) {
        // Negative ports, such as the -1 that collectProxies stores for a blank port field, show
        // as an empty field, so a blank port round-trips.
        if (port < 0) {
            portField.setText(null);
        } else {
            portField.setText(String.valueOf(port));
        }
    }

    /**
     * Builds a fresh list from all three rows regardless of the selected policy; a row contributes
     * an entry only when its host is non-blank. Example: host " proxy " with a blank port becomes
     * address proxy and port -1, while a blank host drops the row even if a port is typed.
     */
    private void collectProxies(WFProxyConfig config) {
        config.setUseSameProxySettingsForAllProtocols(sameProxyCheckBox.isSelected());

        List<ProxyInfo> proxies = new ArrayList<>();

        String httpProxy = httpProxyField.getText();
        String httpPort = httpPortField.getText();

        if (httpProxy != null && !httpProxy.trim().isEmpty()) {
            ProxyInfo proxyInfo = new ProxyInfo();
            proxyInfo.setType("HTTP");
            proxyInfo.setAddress(httpProxy.trim());
            proxyInfo.setPort(httpPort != null && !httpPort.trim().isEmpty() ?
                    Integer.parseInt(httpPort.trim()) : -1);

            proxies.add(proxyInfo);

        }

        String httpsProxy = httpsProxyField.getText();
        String httpsPort = httpsPortField.getText();

        if (httpsProxy != null && !httpsProxy.trim().isEmpty()) {
            ProxyInfo proxyInfo = new ProxyInfo();
            proxyInfo.setType("HTTPS");
            proxyInfo.setAddress(httpsProxy.trim());
            proxyInfo.setPort(httpsPort != null && !httpsPort.trim().isEmpty() ?
                    Integer.parseInt(httpsPort.trim()) : -1);

            proxies.add(proxyInfo);

        }

        String socksProxy = socksProxyField.getText();
        String socksPort = socksPortField.getText();

        if (socksProxy != null && !socksProxy.trim().isEmpty()) {
            ProxyInfo proxyInfo = new ProxyInfo();
            proxyInfo.setType("SOCKS");
            proxyInfo.setAddress(socksProxy.trim());
            proxyInfo.setPort(socksPort != null && !socksPort.trim().isEmpty() ?
                    Integer.parseInt(socksPort.trim()) : -1);

            proxies.add(proxyInfo);

        }

        config.setCustomProxiesList(proxies);

    }

    private boolean allFieldsEmpty(TextInputControl... fields) {
        for (TextInputControl field: fields) {
            String text = field.getText();

            if (text != null && !text.trim().isEmpty()) {
                return false;
            }
        }

        return  true;
    }

    /**
     * True only when every field holds non-whitespace text; with no arguments it returns true.
     */
    private boolean allFieldsFilled(TextInputControl... fields) {
        for (TextInputControl field: fields) {
            String text = field.getText();

            if (text == null || text.trim().isEmpty()) {
                return false;
            }
        }

        return  true;
    }

    // editor dialog api
    @Override
    protected void saveItem(WFProxyConfig config) {
        // Both inherited item hooks only delegate, so all mapping between config and controls
        // lives in fillConfig and fillFields.
        fillConfig(config);
    }

    @Override
    protected void loadItem(WFProxyConfig config) {
        fillFields(config);
    }
}
